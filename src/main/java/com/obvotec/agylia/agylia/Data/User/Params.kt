/*
 * Gson- and Realm-mapped pair read from the JSON keys ref and uid, with uid stored in username.
 */
package com.obvotec.agylia.agylia.Data.User

import com.google.gson.annotations.SerializedName
import io.realm.RealmModel
import io.realm.RealmObject
import java.io.Serializable

open class Params : RealmObject(), RealmModel, Serializable {

    @SerializedName("ref")
    var ref: String = ""

    @SerializedName("uid")
    var username: String = ""

}
