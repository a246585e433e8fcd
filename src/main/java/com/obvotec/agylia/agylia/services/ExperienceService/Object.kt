/*
 * Holds an object's id and type as Expose-marked fields, plus a builder whose with-methods store
 * each value and return itself for chaining.
 */
package com.obvotec.agylia.agylia.services.ExperienceService

import com.google.gson.annotations.Expose

class Object(@field:Expose
                     val id: String, @field:Expose
                     val objectType: String) {

    class Builder {

        private var id: String? = null
        private var objectType: String? = null

        fun withId(id: String): Builder {
            this.id = id
            return this
        }

        fun withObjectType(objectType: String): Builder {
            this.objectType = objectType
            return this
        }
    }
}
