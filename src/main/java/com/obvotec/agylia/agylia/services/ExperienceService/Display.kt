/*
 * Wraps a single en text as an Expose-marked field, with a one-setter chaining builder.
 */
package com.obvotec.agylia.agylia.services.ExperienceService

import com.google.gson.annotations.Expose

class Display(@field:Expose
                      val en: String) {

    class Builder {

        private var en: String? = null

        fun withEn(en: String): Builder {
            this.en = en
            return this
        }
    }
}
