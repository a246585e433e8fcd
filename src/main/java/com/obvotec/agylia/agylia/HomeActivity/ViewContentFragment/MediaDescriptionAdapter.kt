/*
 * Fills in a media playback notification from one CatalogueItem, with the item's name as the title
 * and its description as the text. The intent field is never set, so no content intent is given,
 * and no large icon is given either.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.app.PendingIntent
import android.graphics.Bitmap
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager

/**
 * This is a Media Desc for customize the media notification
 */
class MediaDescriptionAdapter(item: CatalogueItem) :
    PlayerNotificationManager.MediaDescriptionAdapter {
    private val item: CatalogueItem
    private val intent: PendingIntent? = null
    init {
        this.item = item
    }

    override fun getCurrentContentTitle(player: Player): String {
        return item.name
    }

    override fun createCurrentContentIntent(player: Player): PendingIntent? {
        return intent
    }

    override fun getCurrentContentText(player: Player): String? {
        return item.description
    }

    override fun getCurrentLargeIcon(
        player: Player,
        callback: PlayerNotificationManager.BitmapCallback
    ): Bitmap? {
        // The callback is never used, so no icon is supplied later either.
        return null
    }

}
