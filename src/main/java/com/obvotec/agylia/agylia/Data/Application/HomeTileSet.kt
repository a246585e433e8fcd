package com.obvotec.agylia.agylia.Data.Application

import io.realm.RealmList
import io.realm.RealmModel
import io.realm.RealmObject
import java.io.Serializable

/**
 * The tiles of the tile home for one sign-in state; name is "authenticated" or "unauthenticated".
 */
open class HomeTileSet : RealmObject(), RealmModel, Serializable {
    var name: String? = null
    var tiles = RealmList<HomeTile>()
}
