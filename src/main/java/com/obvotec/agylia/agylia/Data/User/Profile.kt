/*
 * Realm and Gson model of a user's profile as flat string fields, each defaulting to empty.
 * createMapOfValues copies a subset of these fields into an ordered name-to-value map. The email,
 * forename, name and surname fields are left out of that map.
 */
package com.obvotec.agylia.agylia.Data.User

import com.google.gson.annotations.SerializedName
import io.realm.RealmModel
import io.realm.RealmObject
import java.io.Serializable

open class Profile : RealmObject(), RealmModel, Serializable {

    // MARK: Properties

    var approver: String = ""
    var deactivated: String = ""

    @SerializedName("mail")
    var email: String = ""

    var employer: String = ""
    var employmentType: String = ""

    @SerializedName("forename")
    var forename: String = ""

    var grade: String = ""
    var lineManager: String = ""
    var modifiedDate: String = ""

    @SerializedName("name")
    var name: String = ""

    var post: String = ""
    var preferredPortal: String = ""

    @SerializedName("surname")
    var surname: String = ""

    var timezone: String = ""
    var username: String = ""

    // MARK: Methods

    fun createMapOfValues(): LinkedHashMap<String, String> {
        // A linked map keeps keys in insertion order, so consumers see approver first and username
        // last.
        val mapOfValues = linkedMapOf<String, String>()

        mapOfValues["approver"] = approver
        mapOfValues["deactivated"] = deactivated
        mapOfValues["employer"] = employer
        mapOfValues["employmentType"] = employmentType
        mapOfValues["grade"] = grade
        mapOfValues["lineManager"] = lineManager
        mapOfValues["modifiedDate"] = modifiedDate
        mapOfValues["post"] = post
        mapOfValues["preferredPortal"] = preferredPortal
        mapOfValues["timezone"] = timezone
        mapOfValues["username"] = username

        return mapOfValues
    }

}
