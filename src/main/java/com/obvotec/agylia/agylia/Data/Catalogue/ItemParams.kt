package com.obvotec.agylia.agylia.Data.Catalogue

import com.google.gson.annotations.SerializedName
import io.realm.RealmModel
import io.realm.RealmObject
import java.io.Serializable

/**
 * An item's platform settings; a phoneApp of "Hide" keeps the item out of the app.
 */
open class ItemParams : RealmObject(), RealmModel, Serializable {

    @SerializedName("PhoneApp")
    var phoneApp: String? = null

    var primaryKey: String? = null
}
