package com.obvotec.agylia.agylia.Data.Catalogue

import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.RealmObject
import java.io.Serializable

/**
 * One entry of a curriculum or event item: the child item, its place in the list and the items
 * that unlock it.
 */
open class Entire : RealmObject(), RealmModel, Serializable {

    @SerializedName("ItemId")
    var itemId: String = ""

    @SerializedName("Index")
    var index: Int = 0

    @SerializedName("PrerequisiteIDs")
    var prerequisiteIDs = RealmList<String>()

    // Id of the item holding this entry, set when the catalogue is saved
    var parent: String = ""
}
