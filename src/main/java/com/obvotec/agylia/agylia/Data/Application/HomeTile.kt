package com.obvotec.agylia.agylia.Data.Application

import io.realm.RealmModel
import io.realm.RealmObject
import java.io.Serializable

/**
 * One tile of the tile home. type is "detail-cell", "title-cell" or "list-cell"; the scheme of the
 * action URI (playlist, playlistitem, command, link, feed) decides what a tap does.
 */
open class HomeTile : RealmObject(), RealmModel, Serializable {
    var type: String? = null
    var area: String? = null
    var title: String? = null
    var detail: String? = null
    var action: String = ""
    var image: Image? = null

    open class Image : RealmObject(), RealmModel, Serializable {
        var source: String? = null
    }
}
