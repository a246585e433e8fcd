/*
 * Robolectric tests of task T1's landing page and its three tabs: instructions, submission and
 * comments. openTask reaches T1 through curriculum C2. tab selects a tab and returns the newest
 * fragment of the requested type, because each re-read of the task builds a fresh pager. reread
 * calls lookUpTask and waits for a new adapter before reading the submission tab. rows lays a list
 * out and returns one text from each row.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent.CommentsFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent.InstructionsFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent.SubmitFragment
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.waitUntil
import java.io.File
import java.text.SimpleDateFormat
import java.util.TimeZone
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubserver.StubState

/** Task T1 of lee.learner: Attempted, with evidence EV1/EV2 and one comment. */
@RunWith(AppTestRunner::class)
class TaskLandingFragmentTest {

    /** T1 is an entry of C2, so its card opens C2 (paid here, D1 completed in the app's store only), where T1 opens. */
    private fun openTask(home: HomeActivity): TaskLandingFragment {
        // T1 unlocks once the curriculum sees D1 complete, which is saved here only in the app's
        // store.
        StubState.markPaid("C2")
        home.realmDB!!.saveItemComplete(home.item("D1"))
        val curriculum = home.tapCard("T1") as CurriculumLandingFragment
        waitUntil("T1 unlocked") { !curriculum.catalogueItems[1].isLocked }
        val list = curriculum.find<RecyclerView>(R.id.curriculumItemList)
        // The list is measured and laid out by hand at 1080×2000 so that rows exist as children;
        // the second row is T1's.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 2000)
        list.getChildAt(1).performClick()
        idle()
        return home.shown as TaskLandingFragment
    }

    /** The tab's page, once the landing page has (again) read the task. */
    private inline fun <reified T> TaskLandingFragment.tab(index: Int): T {
        find<TabLayout>(R.id.tab_layout).getTabAt(index)!!.select()
        idle()
        // Taking last() skips fragments left behind by an earlier pager, so the one returned is
        // the one on show.
        return childFragmentManager.fragments.filterIsInstance<T>().last()
    }

    /** The submission tab after the landing page has read the task again, as it does after each transition. */
    private fun TaskLandingFragment.reread(): SubmitFragment {
        val pager = find<ViewPager>(R.id.pager)
        val before = pager.adapter
        lookUpTask()
        // lookUpTask installs a new adapter when the task comes back, so an identity change of the
        // adapter marks the re-read.
        waitUntil("task read again") { pager.adapter !== before }
        return tab(1)
    }

    private fun rows(list: RecyclerView, id: Int): List<String> {
        list.measure(0, 0)
        // A 3000-pixel height makes room for every row to become a child, since only laid-out rows
        // can be read.
        list.layout(0, 0, 1080, 3000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    @Test
    fun taskShowsInstructionsTakesACommentAndIsSubmittedThenCancelled() {
        val zone = TimeZone.getDefault()
        // A zone nine hours ahead of UTC makes the timestamp check fail if a comment's time were
        // written in local time; the finally block restores the default zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            val page = openTask(signedInHome())
            waitUntil("task read") { page.find<TabLayout>(R.id.tab_layout).tabCount == 3 }
            assertEquals("Attempted", page.status!!.text.toString())
            val instructions = page.tab<InstructionsFragment>(0)
            assertTrue(instructions.find<TextView>(R.id.description_txt).text.startsWith("Assess the risks at your site.\n\nWalk your site, note three risks"))
            assertEquals("1 attachment", instructions.find<TextView>(R.id.attachment_btn).text.toString())

            val comments = page.tab<CommentsFragment>(2)
            val list = comments.find<RecyclerView>(R.id.comments_lst)
            // Row 1 of the comments list is the input row, after the one existing comment.
            val input = list.getChildAt(1)
            input.findViewById<EditText>(R.id.edittxt).setText("Photo taken at the depot.")
            input.findViewById<View>(R.id.send_btn).performClick()
            waitUntil("comment added") { rows(list, R.id.comment_txt).contains("Photo taken at the depot.") }
            val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
            // The comment's timestamp, parsed as UTC, must be within 60 s of now; a Tokyo local
            // time read as UTC would be off by about 32,400,000 ms.
            assertTrue(abs(utc.parse(comments.taskItem.comments.last().timestamp)!!.time - System.currentTimeMillis()) < 60_000)

            var submit = page.tab<SubmitFragment>(1)
            assertEquals("Draft: slippery platform edge, ...", submit.submissionText.text.toString())
            submit.submissionText.setText("Wet platform edge; trailing cables; poor lighting.")
            submit.find<View>(R.id.task_submit_btn).performClick()
            waitUntil("submitted") { page.status!!.text == "PendingApproval" }
            // Each status change re-reads the task, so the submission tab must be fetched again.
            submit = page.tab(1)
            // Once submitted, only Cancel is shown and the text is locked.
            assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.task_submit_btn, R.id.task_cancel_btn).map { submit.find<View>(it).visibility })
            assertEquals(false, submit.submissionText.isEnabled)
            submit.find<View>(R.id.task_cancel_btn).performClick()
            waitUntil("cancelled") { page.status!!.text == "Attempted" }
            submit = page.tab(1)
            // Cancelling returns the task to Attempted and keeps both the submitted text and the
            // new comment.
            assertEquals("Wet platform edge; trailing cables; poor lighting.", submit.submissionText.text.toString())
            assertEquals("Photo taken at the depot.", submit.taskItem.comments.last().comment)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun taskPagesComeBackWhenHomeIsMadeAgain() {
        val page = openTask(signedInHome())
        waitUntil("task read") { page.find<TabLayout>(R.id.tab_layout).tabCount == 3 }
        page.tab<SubmitFragment>(1)
        val home = remadeHome()
        home.onBackPressed() // home opens on its start page, over the task
        idle()
        // The restored page is a new TaskLandingFragment, which has to read the task again before
        // its tabs exist.
        val again = home.shown as TaskLandingFragment
        waitUntil("task read again") { again.find<TabLayout>(R.id.tab_layout).tabCount == 3 }
        assertTrue(again.tab<InstructionsFragment>(0).find<TextView>(R.id.description_txt).text.startsWith("Assess the risks at your site."))
        assertEquals("Draft: slippery platform edge, ...", again.tab<SubmitFragment>(1).submissionText.text.toString())
        assertTrue(again.tab<CommentsFragment>(2).taskItem.comments.isNotEmpty())
    }

    @Test
    fun evidenceIsListedOpenedAndRemoved() {
        val home = signedInHome()
        val page = openTask(home)
        waitUntil("task read") { page.find<TabLayout>(R.id.tab_layout).tabCount == 3 }
        val evidence = page.tab<SubmitFragment>(1).find<TextView>(R.id.task_evidence_btn)
        assertEquals("2 evidence files", evidence.text.toString())
        evidence.performClick()
        idle()
        // The evidence sheet is added under the tag ModalBottomSheet.
        val list = (home.supportFragmentManager.findFragmentByTag("ModalBottomSheet") as DialogFragment).find<RecyclerView>(R.id.attach_list)
        // The sheet lists the two evidence files followed by a Remove all row.
        assertEquals(listOf("Site photo.jpg", "Risk notes.pdf", "Remove all"), rows(list, R.id.attachment_name_txt))

        // Clearing earlier activities lets the poll see only the one the evidence opens.
        shadowOf(home).clearNextStartedActivities()
        list.getChildAt(0).performClick()
        waitUntil("evidence opened") { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals("image/jpeg", shadowOf(home).nextStartedActivity.type)
        // Opening fetches the file into filesDir/content under its display name, at the stub
        // photo's size.
        assertEquals(File("stubs/server/data/content/media/photo.jpg").length(), File(home.filesDir, "content/Site photo.jpg").length())

        list.getChildAt(2).performClick()
        // Remove all is the third row; the poll re-reads the task until no evidence is left.
        waitUntil("evidence removed") { page.reread().taskItem.evidence.isEmpty() }
    }
}
