package com.obvotec.agylia.agylia.Data.User

import io.realm.RealmList
import io.realm.RealmObject

/**
 * Realm container holding a user's profile as an ordered list of key/value entries.
 */
open class UserProfileData : RealmObject() {

    var profileMap = RealmList<UserProfileEntry>()

}
