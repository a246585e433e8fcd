/*
 * Realm record with a single name that starts as a fixed string.
 */
package com.obvotec.agylia.agylia.Data

import io.realm.RealmModel
import io.realm.RealmObject

open class TaskService : RealmObject(), RealmModel {
    var name : String = "adfa"
}
