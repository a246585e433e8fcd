/*
 * Realm record holding one statement body and the time it was cached; it declares no primary key.
 */
package com.obvotec.agylia.agylia.Data.Tincan

import io.realm.RealmModel
import io.realm.RealmObject
import java.io.Serializable
import java.util.Date

open class CachedStatement : RealmObject(), Serializable, RealmModel {

    // MARK: Properties

    var statementBody: String? = null
    var cachedOn: Date? = null

}
