/*
 * Robolectric tests of the landing pages for paid file, image and link items. Each test signs in
 * through signedInHome, marks an item paid on the stub server and waits until the licence check
 * enables Open. It then drives a download or launch and checks the activity started, the item's
 * stored state and the statements sent. Every started activity is read from the home shadow's
 * queue: peekNextStartedActivity leaves it queued and nextStartedActivity takes it. settled runs
 * after each test, so pending work from one test cannot reach the next.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.content.Intent
import android.net.ConnectivityManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.obvotec.agylia.agylia.CustomUi.FullScreenVideoActivity
import com.obvotec.agylia.agylia.CustomUi.PDFViewer
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubState

@RunWith(AppTestRunner::class)
class FileLandingTest {

    /**
     * Waits for the cached statements to drain, then destroys the home that signedInHome started;
     * without this, a late answer could write into the next test's store.
     */
    @After
    fun settle() = settled()

    /** The page of a paid item (e-commerce is on), once the licence check has unlocked it. */
    private fun unlocked(page: Fragment): FileLandingFragment {
        // Open stays disabled until the licence answer arrives, so this poll is what makes the
        // page usable; the cast fails the test if another kind of landing page was opened.
        waitUntil("the licence check") { page.find<View>(R.id.open_btn).isEnabled }
        return page as FileLandingFragment
    }

    /** Taps Open; the page shows the progress screen while the file downloads, which hands back to the page to open it. */
    private fun open(home: HomeActivity, page: Fragment): Intent {
        // Open does not start an activity at once: the file downloads first and the page opens it
        // afterwards, so the poll waits on the shadow's started-activity queue.
        page.find<View>(R.id.open_btn).performClick()
        waitUntil("the file opened") { shadowOf(home).peekNextStartedActivity() != null }
        return shadowOf(home).nextStartedActivity
    }

    /**
     * Runs the nav host's pending fragment transactions at once, so the screen that Open pushes is
     * on show before the download can finish and hand back.
     */
    private fun HomeActivity.showNow() = supportFragmentManager.findFragmentById(R.id.home_nav_fragment)!!.childFragmentManager.executePendingTransactions()

    @Test
    fun pdfStaysLockedUntilPaidThenDownloadsWithProgressAndOpensInTheViewer() {
        val home = signedInHome("ada.approver", "Appr0ver!pass") // new to it, so opening it is experienced too
        val locked = home.openListed("D1")
        // About two seconds of idling with sleeps lets the licence answer come back, so the
        // disabled button shows the item stays locked rather than not yet checked.
        repeat(20) { idle(); Thread.sleep(100) }
        assertFalse("unpaid: the licence check keeps it locked", locked.find<View>(R.id.open_btn).isEnabled)
        home.onBackPressed()
        StubState.markPaid("D1")
        // Leaving and reopening after payment makes the page run its licence check again, this
        // time unlocked.
        val page = unlocked(home.openListed("D1"))
        page.find<View>(R.id.open_btn).performClick()
        // Without this, the progress screen could be replaced before the test reads it.
        home.showNow()
        val progress = home.shown as DownloadItemFragment
        assertEquals("Staff handbook", progress.find<TextView>(R.id.downloading_txt).text.toString())
        val bar = progress.find<ProgressBar>(R.id.progressBar)
        waitUntil("the viewer") { shadowOf(home).peekNextStartedActivity() != null }
        // By the time the viewer is started, the bar has reached 100.
        assertEquals(100, bar.progress)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(PDFViewer::class.java.name, intent.component!!.className)
        // The FILE extra is the downloaded file's path; it must start with the PDF header.
        assertTrue(File(intent.getStringExtra("FILE")!!).readText().startsWith("%PDF"))
        Robolectric.buildActivity(PDFViewer::class.java, intent).setup()
        assertEquals("Completed", home.item("D1").completion)
        val activityId = home.item("D1").activityId
        // Settling first sends the cached statements, and sorting the verb ids' last segments
        // removes any dependence on send order.
        settled()
        assertEquals(listOf("completed", "experienced"), StubState.statementVerbs(activityId).map { it.substringAfterLast('/') }.sorted())
    }

    @Test
    fun otherFileOpensThroughTheFileProviderAndItsIconDeletesIt() {
        val home = signedInHome()
        StubState.markPaid("F1")
        val page = unlocked(home.openListed("F1"))
        val intent = open(home, page)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The file goes out through the app's FileProvider under content/<id>/<name>, and the type
        // comes from the .txt extension.
        assertEquals("content://com.obvotec.agylia.agylia.fileprovider/content/F1/checklist.txt", intent.dataString)
        assertEquals("text/plain", intent.type)

        val item = home.item("F1")
        // Once the item is downloaded, the download icon deletes it: the poll needs the folder
        // gone and the state back to DEFAULT.
        page.find<View>(R.id.download_btn).performClick()
        waitUntil("the file deleted") { !File(item.getDownloadFolder(home)).exists() && item.downloadState == "DEFAULT" }
    }

    @Test
    fun cancelOnTheProgressScreenStopsAQueuedDownload() {
        val home = signedInHome()
        StubState.markPaid("F1")
        val page = unlocked(home.openListed("F1"))
        // Queuing V1 first keeps the download manager busy, so F1's task waits as QUEUED and
        // Cancel acts on a queued task, not a running one.
        home.agyliaApplication.downloadManager.addDownloadTask(home.item("V1"), false)
        page.find<View>(R.id.open_btn).performClick()
        home.showNow()
        val item = home.item("F1")
        assertEquals("QUEUED", item.downloadState)
        home.shown.find<View>(R.id.cancel_btn).performClick()
        idle()
        // Cancel pops back to the same page instance, resets the state, and leaves V1's download
        // to finish; F1's file is never written.
        assertSame(page, home.shown)
        assertEquals("DEFAULT", item.downloadState)
        waitUntil("the other download") { home.item("V1").downloadState == "DOWNLOADED" }
        assertFalse(File(item.getDownloadLocation(home)).exists())
    }

    /** F1 asks for its attachments as it opens, and to enrol when Enrol is tapped; each time the page is left before the answer. */
    @Test
    fun answersAfterTheFilePageIsLeftKeepTheAppRunning() {
        val home = signedInHome()
        StubState.markPaid("F1")
        val services = home.agyliaApplication.services
        val papi = services["papi"]!!
        services["papi"] = "papi.invalid" // the server can't be reached
        // The attachment request fails after the page has already gone.
        home.openAndLeave("F1")
        // Restoring the address lets the later requests reach the stub server.
        services["papi"] = papi
        val f1 = home.item("F1")
        // Realm fields change only inside a transaction; with this mode and status, the Open
        // button reads Enrol.
        f1.realm.executeTransaction { f1.enrolmentMode = "RequiredWithDesignatedApprover"; f1.enrolmentStatus = "NotEnrolled" }
        val button = unlocked(home.openListed("F1")).find<TextView>(R.id.open_btn)
        assertEquals("Enrol", button.text.toString())
        button.performClick()
        home.leaveNow()
        // The test has no assertion: it passes if the late answers drained here do not crash the
        // app.
        com.obvotec.agylia.agylia.testing.settle()
    }

    @Test
    fun imageCardDownloadsThenShowsTheImageAndCompletes() {
        val home = signedInHome()
        StubState.markPaid("I1")
        unlocked(home.tapCard("I1")).find<View>(R.id.open_btn).performClick()
        // The image downloads, then an ImageFragment replaces the page; the decoded bitmap must be
        // the stub image's 16-pixel width.
        waitUntil("the image") { home.shown is ImageFragment }
        assertEquals(16, (home.shown.find<ImageView>(R.id.imageview).drawable as BitmapDrawable).bitmap.width)
        assertEquals("Completed", home.item("I1").completion)
    }

    @Test
    fun linkOpensInTheBrowser() {
        val home = signedInHome()
        StubState.markPaid("L1")
        // A link downloads nothing: Open starts a VIEW intent and the item is marked Completed.
        val intent = open(home, unlocked(home.tapCard("L1")))
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://portal.learn.example/articles/welcome.html", intent.dataString)
        assertEquals("Completed", home.item("L1").completion)
    }

    @Test
    fun vimeoLinkDownloadsItsSmallestRenditionAndPlaysOfflineFullScreen() {
        val home = signedInHome()
        StubState.markPaid("VL1")
        val page = unlocked(home.tapCard("VL1"))
        page.find<View>(R.id.download_btn).performClick()
        val item = home.item("VL1")
        val video = File(item.getDownloadLocation(home))
        val smallest = File("stubs/server/data/content/media/clip.mp4").length()
        // the link has no file of its own: its refused address request ends that download, before or after the video comes
        waitUntil("the Vimeo download and the queue free") {
            // All four conditions are needed: the video file at the smallest rendition's size, the
            // progress bar hidden, the state back to DEFAULT and an empty task queue.
            video.length() == smallest && page.find<View>(R.id.download_progressbar).visibility != View.VISIBLE &&
                item.downloadState == "DEFAULT" && home.agyliaApplication.downloadManager.downloadTasks.isEmpty()
        }

        // With no active network, Open must use the downloaded file, whose path it passes in the
        // PATH extra.
        shadowOf(home.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val intent = open(home, page)
        assertEquals(item.getDownloadLocation(home), intent.getStringExtra("PATH"))
        val screen = Robolectric.buildActivity(FullScreenVideoActivity::class.java, intent).setup().get()
        val player = screen.findViewById<PlayerView>(R.id.player_view).player!!
        // Each poll advances the main looper by 100 ms, so the player can reach its end.
        waitUntil("the video played") { idle(100); player.playbackState == Player.STATE_ENDED }
        assertEquals("Completed", item.completion)
    }
}
