package com.obvotec.agylia.agylia.Data.Catalogue

import io.realm.RealmModel
import io.realm.RealmObject
import java.io.Serializable

/**
 * One sort key of a home row: "modified", "priority" or "created". ascending is the text "true"
 * or "false".
 */
open class HomeItemSort : RealmObject(), RealmModel, Serializable {
    var key: String? = null
    var ascending: String? = null
}
