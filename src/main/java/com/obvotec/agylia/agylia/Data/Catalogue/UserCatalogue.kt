package com.obvotec.agylia.agylia.Data.Catalogue

import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The learner's catalogue as GetCatalogue returns it: its categories and items.
 */
open class UserCatalogue : RealmObject(), RealmModel {

    @PrimaryKey
    var id: String? = null

    @SerializedName("Categories")
    var categories = RealmList<Category>()

    @SerializedName("Items")
    var items = RealmList<CatalogueItem>()
}
