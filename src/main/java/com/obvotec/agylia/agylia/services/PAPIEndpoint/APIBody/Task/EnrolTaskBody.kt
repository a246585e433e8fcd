/*
 * Builds an enrolment request body that puts the user under uid and the ref under ref; unlike its
 * neighbours, it is not Serializable.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task

import java.util.HashMap

class EnrolTaskBody(user: String, ref: String) {
    internal var params: HashMap<String, Any>
    init {
        this.params = HashMap()
        this.params.put("uid", user)
        this.params.put("ref", ref)
    }
}
