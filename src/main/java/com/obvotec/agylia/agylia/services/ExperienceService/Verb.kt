/*
 * Pairs a verb id with its Display text as Expose-marked fields, plus a chaining builder that
 * collects the same two values.
 */
package com.obvotec.agylia.agylia.services.ExperienceService

import com.google.gson.annotations.Expose

class Verb(@field:Expose
                   val display: Display, @field:Expose
                   val id: String) {

    class Builder {

        private var display: Display? = null
        private var id: String? = null

        fun withDisplay(display: Display): Builder {
            this.display = display
            return this
        }

        fun withId(id: String): Builder {
            this.id = id
            return this
        }
    }
}
