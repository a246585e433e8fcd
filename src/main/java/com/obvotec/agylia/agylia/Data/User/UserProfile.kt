/*
 * Gson-built user profile whose nested params object and free-form profile map hold the real data.
 * ref, username, name, email, forname and surname are computed from them on each read, and writes
 * to them are discarded. checkuserIsValid tests the map against a list of ProfileField rules.
 * Realm ignores the profile map, so its contents live only on the in-memory object.
 */
package com.obvotec.agylia.agylia.Data.User

import com.obvotec.agylia.agylia.LoginFlow.Register.ProfileField
import com.google.gson.annotations.SerializedName
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.annotations.Ignore
import java.io.Serializable

open class UserProfile : RealmObject(), RealmModel, Serializable {

    // MARK: Properties

    @SerializedName("params")
    lateinit var params: Params

    // Derived values; their setters intentionally ignore the assigned value
    var ref: String get() {
        // Reading ref before params is assigned throws, because params is lateinit.
        return params.ref
    }
        set(ref) {}

    /**
     * Filled by Gson from the JSON key profile; Realm never stores it.
     */
    @SerializedName("profile")
    @Ignore
    var profile : LinkedHashMap<String, Any> = LinkedHashMap()

    var username: String get() {
        // A missing key yields the text "null", not an empty string.
        return profile["username"].toString()
    }
        set(username) {}
    var name: String get() {
        // Missing parts also render as "null"; for example, no forename with surname Smith gives
        // "null Smith".
        return "${profile["forename"]} ${profile["surname"]}"
    }
        set(name) {}
    var email: String get() {
        return profile["mail"].toString()
    }
        set(email) {}
    var forname: String get() {
        return profile["forename"].toString()
    }
        set(forname) {}
    var surname: String get() {
        return profile["surname"].toString()
    }
        set(surname) {}

    // MARK: Methods

    fun checkuserIsValid(fields: ArrayList<ProfileField>) : Boolean {
        fields.forEach {
            // An absent or empty mandatory field fails.
            if (it.isMandatory && profile[it.name]?.toString().isNullOrEmpty()) {
                return false
            }
        }

        return true
    }

}
