package com.obvotec.agylia.agylia.Data.Catalogue

import io.realm.RealmList
import io.realm.RealmModel
import io.realm.RealmObject
import java.io.Serializable

/**
 * One row of the home feed from the settings. source is "static" (the row shows items),
 * "catalogue" (catalogue items picked by filter and params) or "dynamic" (picked by filter).
 */
open class HomeItem : RealmObject(), RealmModel, Serializable {
    var title: String? = null
    var source: String? = null
    var filter: String? = null
    var params: String? = null
    var sort = RealmList<HomeItemSort?>()
    var items: RealmList<HomeItemEntry>? = null

    // A static row's entries
    val defaultItems: RealmList<HomeItemEntry>?
        get() = items
}
