/*
 * Describes an actor made of an Account, a name and an object type, each marked with Expose, with
 * a nested builder that gathers the same three values by chained calls.
 */
package com.obvotec.agylia.agylia.services.ExperienceService

import com.google.gson.annotations.Expose

class Actor(@field:Expose
                    val account: Account, @field:Expose
                    val name: String, @field:Expose
                    val objectType: String) {

    class Builder {

        /**
         * All three fields start null and are filled only by their with-methods.
         */
        private var account: Account? = null
        private var name: String? = null
        private var objectType: String? = null

        fun withAccount(account: Account): Builder {
            this.account = account
            return this
        }

        fun withName(name: String): Builder {
            this.name = name
            return this
        }

        fun withObjectType(objectType: String): Builder {
            this.objectType = objectType
            return this
        }
    }
}
