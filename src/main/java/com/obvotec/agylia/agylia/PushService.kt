/*
 * Shows the "default" text of each incoming GCM message as a notification titled with the app
 * name, with the default notification sound, a red light and a vibration pattern.
 */
package com.obvotec.agylia.agylia

import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.android.gms.gcm.GcmListenerService

class PushService : GcmListenerService() {
    override fun onMessageReceived(from: String?, data: Bundle?) {
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val message = data!!.getString("default")

        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel id is built from the app name plus a suffix.
        val mBuilder = NotificationCompat.Builder(this, resources.getString(R.string.app_name) + "_channel_id")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(resources.getString(R.string.app_name))
            .setContentText(message)
            .setLights(Color.RED, 3000, 3000)
            .setSound(soundUri)
            .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))

        // A fixed id makes each new message replace the previous notification.
        val notification_id = 1
        mNotificationManager.notify(notification_id, mBuilder.build())

    }
}
