/*
 * Receives push messages, records each one as a StoredNotification through RealmDB and posts a
 * system notification that opens StartupActivity when tapped. onMessageReceived stamps the message
 * with a formatted time and a generated id and writes them into the message's data map as "prime"
 * and "id". Only while a user is signed in does it store the record and call sendNotification with
 * that same map. sendNotification reads those keys back for the tap extras, the pending intent
 * request code and the notification id, so they must be set before it runs.
 */
package com.obvotec.agylia.agylia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.obvotec.agylia.agylia.Data.StoredNotification
import com.obvotec.agylia.agylia.StartUpActivity.StartupActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Date

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Set to the package name for each message, so all notifications from the app share one group.
     */
    var GROUP_NAME = ""

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)

        remoteMessage!!.notification
        remoteMessage.data.let {

            val data: MutableMap<String, String> = it

            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val formattedDate = df.format(Date())

            GROUP_NAME = this@MyFirebaseMessagingService.baseContext.packageName

            val notificationStore = StoredNotification()
            notificationStore.message = remoteMessage.data["message"] ?: ""
            notificationStore.date = formattedDate
            // Keeping the low 28 bits gives a non-negative Int, which survives the toString and
            // toInt round trip in sendNotification.
            notificationStore.id = (System.currentTimeMillis() and 0xfffffffL).toInt()
            // The key is the formatted time, a space and the id, so two messages in the same
            // second stay distinct unless their ids match.
            notificationStore.primaryKey = "$formattedDate ${notificationStore.id}"
            data.put("prime", notificationStore.primaryKey)
            data.put("id", notificationStore.id.toString())

            if (remoteMessage.data.containsKey("content_ref")) {
                // Set only when the payload carries a content reference; otherwise the record
                // keeps its default.
                notificationStore.contentRef = remoteMessage.data["content_ref"] as String
            }

            val db = RealmDB(applicationContext)
            val userProfileService = (application as AgyliaApplication).userProfileService

            // When no user is signed in, the message is dropped: nothing is stored and nothing is
            // shown.
            if (userProfileService.isSignedIn()) {
                db.storeNotification(notificationStore)
                sendNotification(data)
            }

        }

    }

    private fun sendNotification(map: Map<String, String>) {

        var intent: Intent? = null
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_notification)
        //notification click intent
        intent = Intent(this@MyFirebaseMessagingService.baseContext, StartupActivity::class.java)
        // A tap starts StartupActivity with the content reference, if any, and the primary key of
        // the stored record.
        if (map.containsKey("content_ref")) {
            intent!!.putExtra("CONTENT_REF", map["content_ref"])
        }
        intent.putExtra("PRIMARY_KEY", map["prime"])
        intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Using the notification id as the request code gives each notification its own pending
        // intent, and FLAG_CANCEL_CURRENT replaces any earlier one with the same code.
        val pendingIntent = PendingIntent.getActivity(
            this@MyFirebaseMessagingService.baseContext,
            /* Request code */ map["id"]!!.toInt(),
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificationBuilder = NotificationCompat.Builder(this, "channel_id")
            .apply {
                if (map.containsKey("title")) {
                    (this).setContentTitle(map["title"])
                }
            } /* Short title */
            .apply {
                // Title and message are optional, and a missing key leaves that part of the
                // notification unset.
                if (map.containsKey("message")) {
                    (this).setContentText(map["message"])
                }
            } /* Short, single line of descriptive text */
            .setAutoCancel(true) // Cancel notification when it's selected from the notification bar
            .setContentIntent(pendingIntent)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
            .apply {
                if (map.containsKey("title")) {
                    (this).setContentInfo(map["title"])
                }
            }
            .setLargeIcon(bitmap)
            .setLights(Color.RED, 1000, 300)
            .setDefaults(Notification.DEFAULT_VIBRATE)
            .setSmallIcon(R.drawable.ic_notification) // Small image visible in the status bar and in the expanded notification
            .apply {
                if (map.containsKey("message")) {
                    (this).setStyle(
                        NotificationCompat.InboxStyle()
                            .addLine(map["message"])
                    )
                }
            }
            .setGroup(GROUP_NAME)


        // getting notification manager
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // creating notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel =
                NotificationChannel("channel_id", "User Notifications", importance)
            channel.description = "channel description"
            channel.setShowBadge(true)
            channel.canShowBadge()
            channel.enableLights(true)
            channel.lightColor = Color.BLUE
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500)
            notificationManager.createNotificationChannel(channel)
        }

        // Uses the same id as the request code, so a later message with an equal id would replace
        // this notification.
        notificationManager.notify(
            map["id"]!!.toInt() /* ID of notification */,
            notificationBuilder.build()
        )

    }



}
