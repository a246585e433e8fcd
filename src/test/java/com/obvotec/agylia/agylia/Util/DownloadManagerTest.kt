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
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class DownloadManagerTest {

    @After
    fun settle() = settled()

    @Test
    fun downloadsRunOneAtATimeAndAPrioritisedOneGoesNext() {
        val home = signedInHome()
        val manager = home.agyliaApplication.downloadManager
        val (v1, a1, i1) = listOf("V1", "A1", "I1").map { home.item(it) }
        val finished = LinkedHashSet<String>()
        LocalBroadcastManager.getInstance(home).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getIntExtra("progress", 0) == 100) finished += intent.getStringExtra("id")!!
            }
        }, IntentFilter(DownloadManager.ItemStatusIntentAction))
        manager.addDownloadTask(v1, false)
        manager.addDownloadTask(a1, false)
        assertEquals(listOf("PROCESSING", "QUEUED"), listOf(v1, a1).map { it.downloadState })
        manager.addDownloadTask(i1, true)
        assertEquals("QUEUED", i1.downloadState)
        waitUntil("all downloaded") { listOf(v1, a1, i1).all { it.downloadState == "DOWNLOADED" } }
        assertEquals(listOf("V1", "I1", "A1"), finished.toList())
    }

    @Test
    fun aDownloadStoppedWhileItsAddressIsFetchedNeverStartsAndTheNextOneDoes() {
        val home = signedInHome()
        val manager = home.agyliaApplication.downloadManager
        val (v1, a1) = listOf("V1", "A1").map { home.item(it) }
        manager.addDownloadTask(v1, false)
        manager.addDownloadTask(a1, false)
        assertEquals("PROCESSING", v1.downloadState)
        manager.stopDownload(v1)
        waitUntil("the next download") { a1.downloadState == "DOWNLOADED" }
        assertEquals("DEFAULT", v1.downloadState)
        assertFalse(File(v1.getDownloadLocation(home)).exists())
    }
}
