/*
 * Tests of the curriculum landing page, opened from a card on a signed-in home. They check
 * enrolment, the licence-based lock on entries, prerequisite locks, and how a recycled row's look
 * and tap follow the entry it is bound to. StubState.markPaid makes the server grant a licence,
 * and the page asks for it again each time it opens, so the tests go back and reopen. Failures are
 * set up by pointing the "papi" service at a host that cannot be reached. The rows helper forces a
 * layout before it reads titles.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.settle
import com.obvotec.agylia.agylia.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf
import stubserver.StubState

/** Curriculum C1 is this job's own; C2's pending enrolment (approval AP2) and D1's completion belong to other jobs, so they change only in the app's store. */
@RunWith(AppTestRunner::class)
class CurriculumLandingFragmentTest {

    @Test
    fun curriculumCardEnrolsTheLearnerKeepsEntriesLockedUntilPaidThenOpensAnEntry() {
        val home = signedInHome()
        // A var, because leaving and reopening the card gives a new page instance.
        var page = home.tapCard("C1") as CurriculumLandingFragment
        assertEquals(listOf("Safety podcast", "Pre-start checklist", "Signals basics"), rows(page).map { it.second })
        // The open button is hidden here.
        assertEquals(View.GONE, page.find<View>(R.id.open_btn).visibility)
        waitUntil("enrolled by EnrolLearner") { home.item("C1").enrolmentStatus == "Enrolled" }
        // Every entry stays locked until the curriculum is paid for.
        assertEquals(listOf(true, true, true), page.catalogueItems.map { it.isLocked })
        assertLockedDialog(page, 0, "you are not authorized to open this item")

        // Takes effect only on the next licence request, so the page is left and opened again.
        StubState.markPaid("C1")
        home.onBackPressed()
        page = home.tapCard("C1") as CurriculumLandingFragment
        waitUntil("licence granted") { !page.catalogueItems[0].isLocked }
        // The first entry is the podcast, so it opens the audio page.
        rows(page)[0].first.performClick()
        idle()
        assertTrue(home.shown is AudioLandingFragment)
    }

    /** C1 shown as a curriculum that needs approval; the server enrols in C1 itself, so no approval is opened. */
    @Test
    fun enrolmentNeedingApprovalGivesEnrolAndCancelButtonsByStatus() {
        val home = signedInHome()
        val c1 = home.item("C1")
        // Changed only in the local store, so the page shows a pending approval without asking the
        // server.
        c1.realm.executeTransaction { c1.enrolmentMode = "RequiredWithAdminApprover"; c1.enrolmentStatus = "PendingAdminApproval" }
        var page = home.tapCard("C1") as CurriculumLandingFragment
        assertEquals("Pending approval", page.find<TextView>(R.id.status_txt).text.toString())
        // The expected text starts with a space.
        assertEquals(" Cancel enrolment", page.find<TextView>(R.id.open_btn).text.toString())
        settle() // the licence answer, before the page is left

        // Not enrolled makes the button show "Enrol".
        c1.realm.executeTransaction { c1.enrolmentStatus = "NotEnrolled" }
        home.onBackPressed()
        page = home.tapCard("C1") as CurriculumLandingFragment
        val button = page.find<TextView>(R.id.open_btn)
        assertEquals("Not enrolled", page.find<TextView>(R.id.status_txt).text.toString())
        assertEquals("Enrol", button.text.toString())
        button.performClick()
        // A successful enrol turns the button into "Cancel", and cancelling turns it back.
        waitUntil("enrolled") { button.text == "Cancel" && home.item("C1").enrolmentStatus == "Enrolled" }
        button.performClick()
        waitUntil("enrolment cancelled") { button.text == "Enrol" && home.item("C1").enrolmentStatus == "NotEnrolled" }
    }

    @Test
    fun entryUnlocksWhenOneOfItsPrerequisitesIsCompletedOrPassed() {
        val home = signedInHome()
        StubState.markPaid("C2")
        val d1 = home.item("D1")
        // "Attempted" does not meet the prerequisite, which needs completed or passed.
        d1.realm.executeTransaction { d1.completion = "Attempted" }
        var page = home.tapCard("C2") as CurriculumLandingFragment
        waitUntil("licence granted") { !page.catalogueItems[0].isLocked }
        // T1, the second entry, waits on D1.
        assertEquals(true, page.catalogueItems[1].isLocked)
        assertLockedDialog(page, 1, "You must first complete the previous item")

        // "Passed" meets the prerequisite; the page reads it when it opens again.
        d1.realm.executeTransaction { d1.completion = "Passed" }
        home.onBackPressed()
        page = home.tapCard("C2") as CurriculumLandingFragment
        waitUntil("T1 unlocked") { !page.catalogueItems[1].isLocked }
    }

    /** A row's view is bound to another entry when the list redraws or scrolls: it takes that entry's lock, look and tap. */
    @Test
    fun aRowBoundToAnotherEntryTakesItsLockLookAndTap() {
        val home = signedInHome()
        StubState.markPaid("C1")
        val page = home.tapCard("C1") as CurriculumLandingFragment
        waitUntil("licence granted") { !page.catalogueItems[0].isLocked }
        val sc1 = page.catalogueItems[2]
        assertTrue(sc1.isLocked)
        // Locked and not enrolled in a no-approval mode, so tapping it must open nothing.
        sc1.realm.executeTransaction { sc1.enrolmentMode = "RequiredWithNoApproval"; sc1.enrolmentStatus = "NotEnrolled" }
        val list = page.find<RecyclerView>(R.id.curriculumItemList)
        val adapter = list.adapter as CurriculumItemAdaptor
        // A holder made by hand and bound to one entry after another, as the list does when it
        // recycles rows.
        val row = adapter.createViewHolder(list, 0)
        val title = row.itemView.findViewById<TextView>(R.id.titleText)
        adapter.bindViewHolder(row, 0)
        // The title colour of an unlocked entry, compared after the row has shown a locked one.
        val unlocked = title.currentTextColor
        adapter.bindViewHolder(row, 2)
        row.itemView.performClick()
        idle()
        // The same page is still shown, so the tap opened nothing.
        assertSame("a locked entry that is not enrolled opens nothing", page, home.shown)
        adapter.bindViewHolder(row, 0)
        assertEquals(unlocked, title.currentTextColor)
        // The locked look must be undone as well: the image loses its colour filter.
        assertNull(row.itemView.findViewById<ImageView>(R.id.titleImage).colorFilter)
    }

    /** C1 enrols the learner and asks for its licence as it opens; the page is left before the answers. Then enrolling fails. */
    @Test
    fun answersAfterThePageIsLeftAndAFailedEnrolmentKeepTheAppRunning() {
        val home = signedInHome()
        StubState.markPaid("C1")
        // The enrolment and licence answers arrive after the page is gone.
        home.openAndLeave("C1")
        val c1 = home.item("C1")
        // An approval mode that is not enrolled, so the button offers "Enrol".
        c1.realm.executeTransaction { c1.enrolmentMode = "RequiredWithAdminApprover"; c1.enrolmentStatus = "NotEnrolled" }
        val button = home.tapCard("C1").find<TextView>(R.id.open_btn)
        // Lets the licence answer for the reopened page arrive before the failing tap.
        settle()
        val services = home.agyliaApplication.services
        // Saved so the real address can be put back for the tests that follow.
        val papi = services["papi"]!!
        services["papi"] = "papi.invalid" // the server can't be reached
        button.performClick()
        settle()
        // A failed enrolment leaves the button unchanged.
        assertEquals("Enrol", button.text.toString())
        services["papi"] = papi
    }

    /**
     * Returns each laid-out row's view with its title text.
     */
    private fun rows(page: CurriculumLandingFragment): List<Pair<View, String>> {
        val list = page.find<RecyclerView>(R.id.curriculumItemList)
        // A zero MeasureSpec is UNSPECIFIED, and the forced layout of 1080 by 2000 px makes the
        // RecyclerView create its row views.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).let { row -> row to row.findViewById<TextView>(R.id.titleText).text.toString() } }
    }

    /**
     * Taps a locked row, checks the dialog's title and message, and then dismisses it so later
     * taps start with no dialog open.
     */
    private fun assertLockedDialog(page: CurriculumLandingFragment, row: Int, message: String) {
        rows(page)[row].first.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Locked", shadowOf(dialog).title.toString())
        assertEquals(message, shadowOf(dialog).message.toString())
        dialog.dismiss()
    }
}
