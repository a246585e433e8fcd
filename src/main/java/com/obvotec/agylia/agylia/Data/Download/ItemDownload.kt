/*
 * Realm-persisted record, keyed by itemId, holding the content version stored for one downloaded
 * item.
 */
package com.obvotec.agylia.agylia.Data.Download

import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Serializable

@RealmClass
open class ItemDownload : RealmObject(), RealmModel, Serializable {

    // MARK: Properties

    @PrimaryKey()
    var itemId: String = ""
    /**
     * Defaults to 0 until a version is assigned.
     */
    var contentVersion: Int = 0


}
