/*
 * Builds a serializable request body that pairs an update action for the given username with the
 * caller's profile map.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import java.io.Serializable

class UpdateUserBody(profile: HashMap<String, Any>, username: String): Serializable
{
    internal var params: HashMap<String, Any> = HashMap()
    internal var profile: HashMap<String, Any> = HashMap()


    init {
        params.put("action", "update")
        params.put("uid", username)
        this.profile = profile
    }
}
