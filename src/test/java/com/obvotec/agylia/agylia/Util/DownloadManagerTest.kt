/*
 * Tests the application's download manager queue: only one download runs at a time, a task added
 * with priority goes ahead of those already waiting, stopping a task lets the next one start, and
 * a failed video lookup sends an item back to its default state. Each test signs in, takes the
 * manager from the application and looks up items by reference. It then follows each item's
 * downloadState string, or the local broadcasts on DownloadManager.itemStatusIntentAction that
 * carry an id and a progress. settled() runs after every test.
 */
package com.obvotec.agylia.agylia.Util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.item
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.settled
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.signedInHome
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.waitUntil
import android.os.PowerManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowPowerManager

@RunWith(AppTestRunner::class)
class DownloadManagerTest {

    @After
    fun settle() = settled()

    @Test
    fun downloadsRunOneAtATimeAndAPrioritisedOneGoesNext() {
        val home = signedInHome()
        val manager = home.agyliaApplication.downloadManager
        val (v1, a1, i1, d1) = listOf("V1", "A1", "I1", "D1").map { home.item(it) }
        // A LinkedHashSet keeps ids in the order their first 100% broadcast arrives and ignores
        // repeats, so the finishing order can be compared as a list.
        val finished = LinkedHashSet<String>()
        LocalBroadcastManager.getInstance(home).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only broadcasts at progress 100 count as finished. A broadcast without a
                // progress extra reads as 0 and is skipped, and one at 100 without an id fails the
                // test.
                if (intent.getIntExtra("progress", 0) == 100) finished += intent.getStringExtra("id")!!
            }
        }, IntentFilter(DownloadManager.itemStatusIntentAction))
        manager.addDownloadTask(v1, false)
        manager.addDownloadTask(a1, false)
        // The first task starts at once, while the second waits behind it.
        assertEquals(listOf("PROCESSING", "QUEUED"), listOf(v1, a1).map { it.downloadState })
        // D1 is queued and then stopped before it runs, so it never appears in the finishing order
        // checked below.
        manager.addDownloadTask(d1, false)
        manager.stopDownload(d1) // one that never started: V1 still runs alone
        // The true flag puts I1 ahead of the waiting A1 but not ahead of the running V1, which
        // gives the expected order V1, I1, A1.
        manager.addDownloadTask(i1, true)
        assertEquals("QUEUED", i1.downloadState)
        waitUntil("all downloaded") { listOf(v1, a1, i1).all { it.downloadState == "DOWNLOADED" } }
        assertEquals(listOf("V1", "I1", "A1"), finished.toList())
    }

    @Test
    fun aDownloadStoppedWhileItsAddressIsFetchedNeverStartsAndTheNextOneDoes() {
        val home = signedInHome()
        val manager = home.agyliaApplication.downloadManager
        val (v1, a1, i1, d1) = listOf("V1", "A1", "I1", "D1").map { home.item(it) }
        manager.addDownloadTask(v1, false)
        manager.addDownloadTask(a1, false)
        assertEquals("PROCESSING", v1.downloadState)
        // V1 is stopped while still PROCESSING, before its transfer has begun. It must go back to
        // DEFAULT with no file at its download location, and A1 behind it must still run.
        manager.stopDownload(v1)
        waitUntil("the next download") { a1.downloadState == "DOWNLOADED" }
        assertEquals("DEFAULT", v1.downloadState)
        assertFalse(File(v1.getDownloadLocation(home)).exists())

        // I1 is queued and then dropped by cancelling everything; a task added afterwards must
        // still start and finish.
        manager.addDownloadTask(i1, false)
        manager.CancelAllDownloads() // as signing out does
        manager.addDownloadTask(d1, false)
        waitUntil("a download after cancelling all") { d1.downloadState == "DOWNLOADED" }
    }

    @Test
    fun stoppingTheRunningDownloadReleasesItsWakeLockAndStartsTheNext() {
        val home = signedInHome()
        val manager = home.agyliaApplication.downloadManager
        val (v1, a1) = listOf("V1", "A1").map { home.item(it) }
        // Holds the wake lock seen at V1's first DOWNLOADING broadcast. Once it is set, the null
        // check also keeps the stop from being requested twice.
        var lock: PowerManager.WakeLock? = null
        LocalBroadcastManager.getInstance(home).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // ShadowPowerManager.getLatestWakeLock gives the most recently created wake lock,
                // taken here to be the one V1's running task acquired.
                if (lock == null && v1.downloadState == "DOWNLOADING") {
                    lock = ShadowPowerManager.getLatestWakeLock()
                    Thread.sleep(300) // the running task posts its progress meanwhile
                    manager.stopDownload(v1)
                }
            }
        }, IntentFilter(DownloadManager.itemStatusIntentAction))
        manager.addDownloadTask(v1, false)
        manager.addDownloadTask(a1, false)
        waitUntil("the next download") { a1.downloadState == "DOWNLOADED" }
        assertEquals("DEFAULT", v1.downloadState)
        // Stopping mid-download must release that lock as well as move on to the next task.
        assertFalse(lock!!.isHeld)
    }

    /** VF1 with no launch path of its own: its package comes, then the Vimeo lookup is refused. */
    @Test
    fun aVimeoPackageWhoseVideoLookupFailsGoesBackAndTheNextDownloads() {
        val home = signedInHome()
        val manager = home.agyliaApplication.downloadManager
        val (vf1, a1) = listOf("VF1", "A1").map { home.item(it) }
        // Realm only allows this write inside a transaction. The empty launchPath leaves VF1 with
        // no launch path of its own.
        vf1.realm.executeTransaction { vf1.launchPath = "" }
        // With this token the video lookup is refused, so the package arrives but the item cannot
        // complete.
        home.agyliaApplication.applicationScope!!.vimeoToken = "expired"
        manager.addDownloadTask(vf1, false)
        manager.addDownloadTask(a1, false)
        waitUntil("the next download") { a1.downloadState == "DOWNLOADED" }
        assertEquals("DEFAULT", vf1.downloadState)
        // After the failure, the package's manifest stays in the item's folder and still names
        // video.mp4 as its url.
        val manifest = File(vf1.getDownloadFolder(home), "manifest.json")
        assertTrue(manifest.readText().contains("\"url\":\"video.mp4\""))

        manifest.writeText("{}") // a manifest without its source: read as none
        // changeManifest runs on a new task over the emptied manifest, and the test expects it to
        // return without throwing.
        DownloadItemTask(home.agyliaApplication, home, vf1, manager, true).changeManifest(manifest.path)
    }
}
