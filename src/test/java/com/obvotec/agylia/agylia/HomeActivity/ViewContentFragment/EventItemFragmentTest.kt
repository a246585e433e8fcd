/*
 * Tests of an event's page, opened from card E1 on a signed-in home. The rows helper forces the
 * sessions list to lay out and renders each row as "location | seats | attendance"; a hidden view
 * adds an empty field. Enrolling or cancelling goes through confirm, which taps a session, finds
 * the dialog fragment tagged "EnrolActionDialogFragment" and presses its positive button. The
 * remaining tests check which sessions open no dialog, which are listed, and that a request
 * failing after the page is left does not stop the app.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.settle
import com.obvotec.agylia.agylia.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** Event E1: S1 open (8 of 12 seats left), S2 full, S3 last month and attended. */
@RunWith(AppTestRunner::class)
class EventItemFragmentTest {

    @Test
    fun eventCardListsSessionsRegistersInterestAndEnrolsInASessionThenCancels() {
        val page = signedInHome().tapCard("E1") as EventItemFragment
        waitUntil("sessions bound") { rows(page).isNotEmpty() }
        // The full session shows 0 seats, S1 shows 8, and the attended past session shows no seat
        // count.
        assertEquals(listOf("York training centre | 0 seats | ", "Leeds depot | 8 seats | ", "Leeds depot |  | Attended"), rows(page))
        val interest = page.find<Button>(R.id.button_event_register_interest)
        interest.performClick()
        // Once registered, the button changes its text and is disabled.
        waitUntil("interest registered") { interest.text == "Interest registered" && !interest.isEnabled }

        confirm(page, "S1", "Do you want to enrol in this session?")
        // Enrolling takes one seat, so 8 becomes 7, and marks S1 as attending.
        waitUntil("attending S1") { rows(page)[1] == "Leeds depot | 7 seats | Attending" }
        confirm(page, "S1", "Do you want to cancel your enrolment in this session?")
        // Cancelling gives the seat back.
        waitUntil("S1 cancelled") { rows(page)[1] == "Leeds depot | 8 seats | " }
    }

    @Test
    fun pastSessionsShowOnlyWhenAttendedAndFullOrPastSessionsOpenNoDialog() {
        val page = signedInHome().tapCard("E1") as EventItemFragment
        waitUntil("sessions bound") { rows(page).size == 3 }
        page.tapSession("S2")
        page.tapSession("S3")
        idle()
        // Neither a full session nor a past one opens the enrol dialog.
        assertNull(page.parentFragmentManager.findFragmentByTag("EnrolActionDialogFragment"))
        // S3 is the third session in the adapter.
        val s3 = page.find<RecyclerView>(R.id.sessions_list).let { (it.adapter as EventSessionsAdapter).sessions[2] }
        s3.realm.executeTransaction { s3.status = "" }
        // A past session without attendance is left out, so 3 rows become 2.
        waitUntil("S3 left out") { rows(page).size == 2 }
    }

    @Test
    fun interestFailingAfterThePageIsLeftKeepsTheAppRunning() {
        val home = signedInHome()
        val page = home.tapCard("E1") as EventItemFragment
        waitUntil("sessions bound") { rows(page).isNotEmpty() }
        // The registration request will fail.
        home.agyliaApplication.services["papi"] = "papi.invalid" // the server can't be reached
        page.find<Button>(R.id.button_event_register_interest).performClick()
        // The page goes before the failure comes back; the test passes if settle finishes without
        // a crash.
        home.leaveNow()
        settle()
    }

    /** Sessions as shown: location | seats | attendance. */
    private fun rows(page: EventItemFragment): List<String> {
        val list = page.find<RecyclerView>(R.id.sessions_list)
        list.measure(0, 0)
        // Forced layout so the RecyclerView creates its rows; 3000 px is tall enough for the three
        // sessions.
        list.layout(0, 0, 1080, 3000)
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            listOf(R.id.session_location, R.id.session_seats, R.id.session_attending)
                .joinToString(" | ") { row.findViewById<TextView>(it).run { if (isShown) text else "" } }
        }
    }

    /**
     * Checks that the dialog asks [message] before it accepts.
     */
    private fun confirm(page: EventItemFragment, session: String, message: String) {
        page.tapSession(session)
        idle()
        // Found by its tag in the page's parent fragment manager.
        val dialog = (page.parentFragmentManager.findFragmentByTag("EnrolActionDialogFragment") as DialogFragment).dialog as AlertDialog
        assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }
}
