/*
 * Endpoint, auth token and agent settings, stored by Realm and filled from JSON by Gson.
 */
package com.obvotec.agylia.agylia.Data

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class LrsConfig : RealmObject() {
    @SerializedName("endpoint")
    var endPoint = ""
    @SerializedName("authToken")
    var authToken=""
    @SerializedName("agent")
    var agent = ""

    companion object{
        /**
         * Builds a new unmanaged config with an empty endpoint and token, and a fixed agent JSON
         * string.
         */
        fun GetDefault(): LrsConfig {
            val `val` = LrsConfig()
            `val`.agent ="{\"name\":\"sampleorg\",\"objectType\":\"Agent\",\"account\":{\"homePage\":\"https://www.sampleorg.example\",\"name\":\"0,sampleorg\"}}"
            return `val`
        }
    }

}
