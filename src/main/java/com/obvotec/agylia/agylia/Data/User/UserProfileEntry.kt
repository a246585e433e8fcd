/*
 * Realm record for one nullable string key and value in a profile list.
 */
package com.obvotec.agylia.agylia.Data.User

import io.realm.RealmObject

open class UserProfileEntry : RealmObject() {

    var key: String? = null
    var value: String? = null

}
