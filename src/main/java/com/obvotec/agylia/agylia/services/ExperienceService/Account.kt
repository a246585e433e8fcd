/*
 * Carries an account's home page and name as immutable Expose-marked fields, plus a chaining
 * builder for them.
 */
package com.obvotec.agylia.agylia.services.ExperienceService

import com.google.gson.annotations.Expose

class Account(@field:Expose
                      val homePage: String, @field:Expose
                      val name: String) {

    class Builder {

        /**
         * Stays null until its with-method is called; each setter returns this same builder.
         */
        private var homePage: String? = null
        private var name: String? = null

        fun withHomePage(homePage: String): Builder {
            this.homePage = homePage
            return this
        }

        fun withName(name: String): Builder {
            this.name = name
            return this
        }
    }
}
