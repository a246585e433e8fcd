/*
 * Robolectric tests of the video and audio landing pages and the full-screen player. They cover
 * the streamed launch URL, moving the player in and out of full screen, the resume position, the
 * audio notification, completion past the outro, offline Vimeo downloads and attachments. play
 * waits for the licence check, taps Open and returns the player that the page's PlayerView is
 * given. Playback advances only when a poll calls idle, which steps the main looper. closeHome
 * destroys home after each test, so its players and polling stop.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.obvotec.agylia.agylia.CustomUi.AttachmentBottomSheet
import com.obvotec.agylia.agylia.CustomUi.FullScreenVideoActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.DownloadManager
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.settle
import com.obvotec.agylia.agylia.testing.waitUntil
import io.realm.Realm
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubState

@RunWith(AppTestRunner::class)
class MediaLandingTest {

    @After
    fun closeHome() = settled()

    /** Taps Open on the media page, once the licence check (e-commerce is on) has unlocked it, and gives the player it builds. */
    private fun play(page: Fragment): Player {
        // Open builds the player asynchronously, so the view has no player until this poll
        // succeeds.
        waitUntil("the licence check") { page.find<View>(R.id.open_btn).isEnabled }
        page.find<View>(R.id.open_btn).performClick()
        val view = page.find<PlayerView>(R.id.player_view)
        waitUntil("the player") { view.player != null }
        return view.player!!
    }

    /**
     * Both non-null assertions fail the test if the player has no current item.
     */
    private fun Player.uri() = currentMediaItem!!.localConfiguration!!.uri.toString()

    @Test
    fun videoCardStreamsTheLaunchUrlGoesFullScreenAndResumes() {
        val home = signedInHome()
        StubState.markPaid("V1")
        val page = home.tapCard("V1") as VideoLandingFragment
        assertEquals("Welcome video", page.find<TextView>(R.id.title_txt).text.toString())
        val player = play(page)
        // The stream is the item's launch URL with an access-token query added.
        assertTrue(player.uri().startsWith("https://cdn.learn.example/V1/welcome.mp4?access_token="))
        waitUntil("the clip played to its end") { idle(100); player.playbackState == Player.STATE_ENDED }

        val view = page.find<PlayerView>(R.id.player_view)
        val holder = page.find<View>(R.id.player_holder)
        // The full-screen icon takes the PlayerView out of its holder; a second tap puts it back
        // in the same holder.
        view.findViewById<View>(R.id.exo_fullscreen_icon).performClick()
        assertNotSame(holder, view.parent)
        view.findViewById<View>(R.id.exo_fullscreen_icon).performClick()
        assertSame(holder, view.parent)

        home.onBackPressed()
        idle()
        // Leaving the page stores the play time in whole seconds: the 1.0 s clip, played to its
        // end, gives 1.
        assertEquals(1, home.item("V1").getPlayTime(home))
        // the clip is 1.0 s long: once the player knows that, a resume at 1 s is held at its last microsecond
        assertTrue(play(home.tapCard("V1")).contentPosition >= 999L)
    }

    @Test
    fun fullScreenVideoPlaysAgainWhenTheLearnerComesBack() {
        val home = signedInHome()
        home.controller.openFullScreenVideo(home.item("V1"), File("stubs/server/data/content/media/clip.mp4").absolutePath, 0)
        // openFullScreenVideo only records an intent; the test builds the activity from that
        // intent, starting at position 0.
        val screen = Robolectric.buildActivity(FullScreenVideoActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        // This lifecycle round trip is how coming back to the screen looks; afterwards the player
        // must still play to its end.
        screen.pause().stop().restart().resume()
        val player = screen.get().findViewById<PlayerView>(R.id.player_view).player!!
        waitUntil("the clip played") { idle(100); player.playbackState == Player.STATE_ENDED }
        screen.pause().stop().destroy()
    }

    @Test
    fun videoResumesWhereItStoppedAfterTheAppWasInTheBackground() {
        StubState.markPaid("V1")
        val page = signedInHome().tapCard("V1")
        val player = play(page)
        waitUntil("the clip played to its end") { idle(100); player.playbackState == Player.STATE_ENDED }
        // backgroundAndBack keeps the same page, so tapping Open again replaces its player, and
        // the identity check waits for that replacement.
        backgroundAndBack()
        val view = page.find<PlayerView>(R.id.player_view)
        page.find<View>(R.id.open_btn).performClick()
        waitUntil("a new player") { view.player !== player }
        assertTrue(view.player!!.contentPosition >= 999L) // held inside the 1.0 s clip, as above
    }

    /** V1 asks for its attachments and licence as it opens, and to enrol when Open is tapped; each time the page is left before the answer. */
    @Test
    fun answersAfterTheVideoPageIsLeftKeepTheAppRunning() {
        val home = signedInHome()
        StubState.markPaid("V1")
        home.openAndLeave("V1")
        val v1 = home.item("V1")
        // Realm changes need a transaction; with admin-approved enrolment still NotEnrolled, Open
        // sends an enrol request.
        v1.realm.executeTransaction { v1.enrolmentMode = "RequiredWithAdminApprover"; v1.enrolmentStatus = "NotEnrolled" }
        val page = home.tapCard("V1")
        waitUntil("the licence check") { page.find<View>(R.id.open_btn).isEnabled }
        page.find<View>(R.id.open_btn).performClick()
        home.leaveNow()
        // There is no assertion: the test passes if the late answers to the attachment, licence
        // and enrol requests do not crash the app.
        settle()
    }

    @Test
    fun audioCardPlaysWithItsNotificationAndCachesExperienced() {
        val home = signedInHome()
        StubState.markPaid("A1")
        val item = home.item("A1")
        // Resetting completion makes its change observable.
        item.realm.executeTransaction { item.completion = "NotAttempted" }
        val completions = mutableListOf<String>()
        // Each commit to Realm appends the item's completion at that moment, so the list records
        // the sequence of values; the listeners are removed once the player exists.
        val realm = Realm.getInstance(home.agyliaApplication.realmDB.realmConfig).apply { addChangeListener { completions += item.completion } }
        val player = play(home.openListed("A1") as AudioLandingFragment)
        realm.removeAllChangeListeners()
        assertTrue(player.uri().startsWith("https://cdn.learn.example/A1/safety-podcast.mp3?access_token="))
        // the "experienced" statement marks it attempted (a 1 s clip is past its 5 s outro as soon as its length is known)
        assertEquals("Attempted", completions.first { it != "NotAttempted" })
        val notifications = shadowOf(home.getSystemService(NotificationManager::class.java))
        // The notification must be on ExoPlayer's channel and carry the item's title.
        waitUntil("the playback notification") {
            notifications.allNotifications.any { it.channelId == "exoplayer-notifications" && it.extras.getString("android.title") == "Safety podcast" }
        }
    }

    @Test
    fun itemCompletesOnlyOncePlaybackPassesTheOutro() {
        val home = signedInHome()
        StubState.markPaid("V1")
        // With the outro at 0, a paused player leaves the item Attempted even after two seconds;
        // only playback that moves on completes it.
        home.agyliaApplication.getApplicationScope()!!.setOutroTime("0")
        val item = home.item("V1")
        item.realm.executeTransaction { item.completion = "Attempted" }
        val player = play(home.tapCard("V1"))
        player.pause()
        // The clip's length is known once the duration reads 1000 ms; only then does the
        // two-second idle show that pausing holds completion back.
        waitUntil("the clip's length") { idle(100); player.duration == 1000L }
        idle(2000)
        assertEquals("Attempted", item.completion)
        player.play()
        waitUntil("completion") { idle(100); item.completion == "Completed" }
    }

    @Test
    fun vimeoVideoDownloadsItsSmallestRenditionAndPlaysOffline() {
        val home = signedInHome()
        val item = home.item("VF1")
        val updates = mutableListOf<Int>()
        // Records the progress extra of each item-status broadcast, or -1 when one has none.
        LocalBroadcastManager.getInstance(home).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { updates += intent.getIntExtra("progress", -1) }
        }, IntentFilter(DownloadManager.itemStatusIntentAction))
        val locked = home.tapCard("VF1")
        settle()
        assertFalse("unpaid: the licence check keeps it locked", locked.find<View>(R.id.open_btn).isEnabled)
        // While unpaid, the download icon stays invisible as well as Open being disabled.
        assertEquals(View.INVISIBLE, locked.find<View>(R.id.download_btn).visibility)
        home.onBackPressed()
        StubState.markPaid("VF1")
        val page = home.tapCard("VF1") as VideoLandingFragment
        waitUntil("the licence check") { page.find<View>(R.id.download_btn).visibility == View.VISIBLE }
        page.find<View>(R.id.download_btn).performClick()
        // Right after the tap, the state is already PROCESSING.
        assertEquals("PROCESSING", item.downloadState)
        waitUntil("the download") { item.downloadState == "DOWNLOADED" }
        // queued, asking for the URL, downloading: the package is a zip, so its transfer counts to 90 only; then the Vimeo file
        assertEquals(listOf(0, 0, 0, 90, 0, 100), updates)
        // The Vimeo rendition is saved as video.mp4 in the item's folder, and the manifest now
        // refers to that file.
        val video = File(item.getDownloadFolder(home), "video.mp4")
        assertEquals(File("stubs/server/data/content/media/clip.mp4").length(), video.length())
        assertTrue(File(item.getDownloadFolder(home), "manifest.json").readText().contains("\"url\":\"video.mp4\""))

        shadowOf(home.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val player = play(page)
        assertEquals("file:///" + video.path, player.uri())
        waitUntil("the file played") { idle(100); player.playbackState == Player.STATE_ENDED }
    }

    @Test
    fun attachmentsAreListedThenOneIsFetchedAndOpened() {
        val home = signedInHome()
        StubState.markPaid("V1")
        val button = home.tapCard("V1").find<TextView>(R.id.attachment_btn)
        // The attachment button appears only once the attachment list has come back, and its label
        // counts the entries.
        waitUntil("the attachments") { button.visibility == View.VISIBLE }
        assertEquals("1 attachment", button.text.toString())
        button.performClick()
        idle()
        val list = (home.supportFragmentManager.findFragmentByTag("ModalBottomSheet") as AttachmentBottomSheet).attachmentList!!
        // Short idles let the RecyclerView bind its first row.
        waitUntil("the list") { idle(20); list.findViewHolderForAdapterPosition(0) != null }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Video transcript.pdf", row.findViewById<TextView>(R.id.attachment_name_txt).text.toString())
        row.performClick()
        waitUntil("the attachment opened") { shadowOf(home).peekNextStartedActivity() != null }
        val intent = shadowOf(home).nextStartedActivity
        // Attachments sit directly under content/, without the item's id folder that F1 used, and
        // spaces are encoded as %20.
        assertEquals("content://com.obvotec.agylia.agylia.fileprovider/content/Video%20transcript.pdf", intent.dataString)
        assertEquals("application/pdf", intent.type)
    }
}
