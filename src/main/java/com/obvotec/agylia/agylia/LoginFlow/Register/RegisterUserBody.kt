/*
 * Holds a user-creation body: params marked "create" with verify and send_welcome set to true, the
 * given profile map, the password under "value", and an empty groups list.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import java.io.Serializable

class RegisterUserBody(profile:HashMap<String,String>, mPassword:String): Serializable {
    internal var params = HashMap<String, Any>()
    internal var profile = HashMap<String, String>()
    internal var password = HashMap<String, String>()
    internal var groups = ArrayList<String>()

    init {
        params["action"] = "create"
        params.put("verify", true)
        params.put("send_welcome", true)
        // Stores the caller's map itself, so later changes to it show up here.
        this.profile = profile
        password["value"] = mPassword
    }
}
