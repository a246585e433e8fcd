/*
 * Realm record of a notification with a read flag; primaryKey must be assigned before it is read,
 * or access throws.
 */
package com.obvotec.agylia.agylia.Data

import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class StoredNotification : RealmObject(), RealmModel {
    var title = ""
    var message =""
    var date = ""
    @PrimaryKey
    lateinit var primaryKey : String
    var read = false
    var id = 0
    var contentRef = ""
}
