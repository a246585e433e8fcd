/*
 * Checks push handling from delivery to tapping under Robolectric. deliver starts the messaging
 * service with the message data as start-intent extras. The tests then read the StoredNotification
 * rows from Realm and the notifications posted to NotificationManager. A tap is played by sending
 * the notification's content intent and building the StartupActivity it started, then idling 1.1 s
 * so that screen registers its connectivity receiver. Next comes the connectivity broadcast, and
 * finally the HomeActivity the app asks for is built. The app, shown and stored properties are
 * getters, so each read sees the current state rather than one taken when the test object was
 * built.
 */
package com.obvotec.agylia.agylia

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.obvotec.agylia.agylia.Data.StoredNotification
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.signedInHome
import com.obvotec.agylia.agylia.HomeActivity.destination
import com.obvotec.agylia.agylia.StartUpActivity.StartupActivity
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.startedOnline
import com.obvotec.agylia.agylia.testing.waitUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(AppTestRunner::class)
class PushTest {

    private val app get() = RuntimeEnvironment.getApplication() as AgyliaApplication
    /**
     * The tests call single() on this list, which fails when no notification or more than one was
     * posted.
     */
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val stored get() = app.realmDB.realm.where(StoredNotification::class.java).findAll()

    /** Delivers a message as the host does: its data as the service's start intent extras. */
    private fun deliver(vararg data: Pair<String, String>) {
        val intent = Intent()
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        // startCommand(0, 1) passes flags 0 and start id 1 to the service's onStartCommand
        // together with the built intent.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    /** Stored and notified; tapping it starts the app, which opens the item and marks it read. */
    @Test
    fun messageIsStoredNotifiedAndItsNotificationOpensTheItem() {
        signedInHome()
        deliver("message" to "Handbook updated", "title" to "New content", "content_ref" to "D1")
        // single() requires exactly one stored row, so signedInHome must leave the notification
        // store empty.
        val note = stored.single()
        assertEquals("Handbook updated" to "D1", note.message to note.contentRef)
        val notification = shown.single()
        assertEquals("New content", shadowOf(notification).contentTitle)
        // The notification must be posted on the channel with id channel_id.
        assertEquals("channel_id", notification.channelId)

        // Sending the content intent records the activity it starts on the application shadow,
        // which the next line takes as StartupActivity's intent.
        notification.contentIntent.send()
        val startup = Robolectric.buildActivity(StartupActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Without these 1100 ms the startup screen has not yet registered its receiver and would
        // miss the broadcast below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        startup.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitUntil("HomeActivity started", 30) { shadowOf(startup).peekNextStartedActivity() != null }
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(startup).nextStartedActivity).setup().get()
        // note was fetched before the tap, so this checks that the same row was marked read once
        // home reached the file screen.
        waitUntil("the item opened") { home.destination == R.id.file_fragment_nav }
        assertTrue(note.read)
    }

    /** Two messages in one second, one without text, are both stored and shown; after signing out the older one's tap still starts the app with its item. */
    @Test
    fun closeMessagesAreBothKeptAndTheOlderNotificationStillOpensAfterSignOut() {
        val home = signedInHome()
        // This message has a title but no text; it must still be stored and shown.
        deliver("title" to "New content", "content_ref" to "D1")
        // Only 1 ms of main-looper time passes between the two deliveries; expecting 2 rows checks
        // that neither replaced the other.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        deliver("message" to "Handbook updated", "content_ref" to "V1")
        assertEquals(2, stored.size)
        home.loginController.logout() // empties the store; the notifications stay
        // Waits for the activity that logout starts, so the tap below happens in the signed-out
        // state.
        waitUntil("the restart") { shadowOf(home).nextStartedActivity != null }
        shown.first { shadowOf(it).contentTitle == "New content" }.contentIntent.send()
        val startup = Robolectric.buildActivity(StartupActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The item ref travels as the CONTENT_REF extra of the tapped intent, so it survives the
        // store being emptied.
        assertEquals("D1", startup.intent.getStringExtra("CONTENT_REF"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        startup.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitUntil("HomeActivity started", 30) { shadowOf(startup).peekNextStartedActivity() != null }
        // The test passes once HomeActivity gets through setup for an item whose stored row is
        // gone.
        Robolectric.buildActivity(HomeActivity::class.java, shadowOf(startup).nextStartedActivity).setup()
    }

    /** Home of a signed-in learner registers the Firebase token with RegisterDevice. */
    @Test
    fun signedInHomeRegistersThePushToken() {
        signedInHome()
        // The app logs the RegisterDevice reply under that tag, and its first entry must report
        // code=200.
        waitUntil("RegisterDevice answered") { ShadowLog.getLogsForTag("RegisterDevice").isNotEmpty() }
        assertTrue(ShadowLog.getLogsForTag("RegisterDevice")[0].msg.contains("code=200"))
        assertNotNull(app.fbToken)
    }

    @Test
    fun messageForASignedOutUserIsNeitherStoredNorShown() {
        // Online but not signed in, so the delivered message must be dropped without a row or a
        // notification.
        startedOnline()
        deliver("message" to "Handbook updated")
        assertEquals(0, stored.size)
        assertEquals(0, shown.size)
    }

    /** The legacy GCM service shows the message's "default" text. */
    @Test
    fun gcmMessageIsShown() {
        // PushService takes the text to show from the default extra, as the assertion below reads
        // back.
        val intent = Intent().putExtra("from", "sender").putExtra("default", "Course starts today")
        Robolectric.buildService(PushService::class.java, intent).create().startCommand(0, 1)
        assertEquals("Course starts today", shadowOf(shown.single()).contentText)
    }
}
