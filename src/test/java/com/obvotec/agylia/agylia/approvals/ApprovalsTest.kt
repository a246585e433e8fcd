/*
 * Walks an approver through the approvals pages of the home screen: opening them from the account
 * menu, searching, accepting a pending approval with a comment, reading and adding comments, and
 * leaving or failing before the list arrives. Two helpers drive the pages that follow a tap. One
 * picks an entry in the popup menu shown for a pending approval, and the other fills in and saves
 * the comment page, which returns to the page before. After the acceptance, the test asks the
 * server directly, then waits for the page to reload its pending and resolved lists and for the
 * package-level approvalComments list to grow.
 */
package com.obvotec.agylia.agylia.approvals

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.obvotec.agylia.agylia.HomeActivity.Certification.accountMenu
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.Certification.top
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.find
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.idle
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.signedInHome
import com.obvotec.agylia.agylia.HomeActivity.tap
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import com.obvotec.agylia.agylia.services.PAPIEndpoint.approvalsAPI.ReadApprovalsBody
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.settle
import com.obvotec.agylia.agylia.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import android.view.ViewGroup
import android.widget.ListView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@RunWith(AppTestRunner::class)
class ApprovalsTest {

    /** Picks [title] in the popup menu of a pending approval (the appcompat popup's list). */
    private fun choose(title: String) {
        // Depth-first search for the first ListView in the popup's view tree; returns null if none
        // is found.
        fun listIn(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }
        // latestPopupWindow is the last popup shown in the application; the !! fails the test if
        // it holds no list.
        val list = listIn(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
        // Clicks the first adapter entry whose text equals title, passing no view and id 0. first
        // throws if the menu lacks that entry.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }, 0)
        idle()
    }

    /** Types [text] on the comment page and saves it, which returns to the page before. */
    private fun comment(home: HomeActivity, text: String) {
        // The cast fails if the comment page is not on top.
        val page = home.top as AddApprovalCommentFragment
        page.find<TextView>(R.id.comment_txt).text = text
        page.find<View>(R.id.save_btn).performClick()
        // Identity comparison: the wait ends once this page instance is no longer on top.
        waitUntil("saved") { home.top !== page }
    }

    /** Ada accepts AP2 (Lee's enrolment in C2) with a comment, which moves it to the resolved list; its comments list shows it, and adds one more. */
    @Test
    fun approverSearchesAcceptsWithACommentAndAddsAComment() {
        val home = signedInHome("ada.approver", "Appr0ver!pass")
        home.accountMenu().findViewById<View>(R.id.approvals_btn).performClick()
        // The safe cast keeps waiting while the approvals page is not yet shown or its pending
        // list is still empty.
        waitUntil("the approvals") { (home.top as? ApprovalsFragment)?.pending?.isNotEmpty() == true }
        val approvals = home.top as ApprovalsFragment
        assertEquals(listOf("Leadership pathway"), approvals.pending.map { it.title })
        assertEquals(listOf("Signals basics"), approvals.resolved.map { it.title })

        // The query is typed without being submitted; idle(500) gives the search time to show its
        // list.
        approvals.find<SearchView>(R.id.search_txt).setQuery("signal", false)
        idle(500)
        assertEquals(View.VISIBLE, approvals.find<View>(R.id.searchListView).visibility)
        assertEquals(listOf("Signals basics"), approvals.searchList.map { it.title })
        // Clearing the query before the tap brings back the main list, where the pending entry is.
        approvals.find<SearchView>(R.id.search_txt).setQuery("", false)

        tap(approvals.requireView(), "Leadership pathway")
        choose("Accept")
        comment(home, "Approved for this quarter.")
        var status: String? = null
        // Reads the approvals for U2001 straight from the server, so the check does not depend on
        // the page. Any failure is rethrown.
        PAPIEndpoint(home.agyliaApplication).ReadApprovals(ReadApprovalsBody("U2001", "x"), object : Callback<ArrayList<Approval>> {
            // first throws if the answer has no AP2.
            override fun onResponse(call: Call<ArrayList<Approval>>, response: Response<ArrayList<Approval>>) { status = response.body()!!.first { it.key == "AP2" }.status }
            override fun onFailure(call: Call<ArrayList<Approval>>, t: Throwable) = throw t
        })
        waitUntil("the server's answer") { status != null }
        assertEquals("Approved", status)
        // The resolved list grows from one to two once the page reads it again, and the pending
        // list ends up empty.
        waitUntil("the list read again") { (home.top as? ApprovalsFragment)?.resolved?.size == 2 }
        assertEquals(listOf<String>(), (home.top as ApprovalsFragment).pending.map { it.title })

        idle(1000)
        tap(home.top.requireView(), "Resolved")
        tap(home.top.requireView(), "Leadership pathway")
        // The accepting comment is the second entry, so two comments are expected before adding a
        // third.
        waitUntil("the comments") { home.top is ApprovalCommentsFragment && approvalComments.size == 2 }
        assertEquals("Approved for this quarter.", approvalComments[1].value)
        assertEquals("Ada Approver", approvalComments[1].commenter_name)
        home.top.find<View>(R.id.add_btn).performClick()
        idle()
        comment(home, "See you at the kick-off.")
        waitUntil("the comment added") { approvalComments.size == 3 }
        assertEquals("See you at the kick-off.", approvalComments[2].value)
    }

    /** A search that matches nothing leaves no earlier results shown; leaving before the list comes, or a read that fails, ends the wait. */
    @Test
    fun searchMatchingNothingLeavingEarlyAndAFailedReadEndCleanly() {
        val home = signedInHome("ada.approver", "Appr0ver!pass")
        home.accountMenu().findViewById<View>(R.id.approvals_btn).performClick()
        // This wait uses approvalList rather than pending.
        waitUntil("the approvals") { (home.top as? ApprovalsFragment)?.approvalList?.isNotEmpty() == true }
        val approvals = home.top as ApprovalsFragment
        approvals.find<SearchView>(R.id.search_txt).setQuery("signal", false)
        idle(500)
        // After "signal" has matched, a query that matches nothing must leave no view still
        // showing the earlier result.
        approvals.find<SearchView>(R.id.search_txt).setQuery("zzz", false)
        idle(500)
        val stale = ArrayList<View>().also { approvals.find<View>(R.id.searchListView).findViewsWithText(it, "Signals basics", View.FIND_VIEWS_WITH_TEXT) }
        assertEquals(listOf<View>(), stale)
        approvals.find<View>(R.id.done_btn).performClick()
        idle()

        // The nav host's child fragment manager runs the page changes at once, so done can be
        // pressed before the list read answers.
        val pages = home.supportFragmentManager.findFragmentById(R.id.home_nav_fragment)!!.childFragmentManager
        home.loginController.showApprovals() // as the account menu's button does
        pages.executePendingTransactions()
        home.top.find<View>(R.id.done_btn).performClick() // done before the list comes
        pages.executePendingTransactions()
        // settle lets the abandoned read finish after its page is gone.
        settle()

        // The .invalid domain never resolves, so the next read of the list fails.
        home.agyliaApplication.services["papi"] = "offline.invalid"
        home.loginController.showApprovals()
        // A failed read must show the empty-state text and hide the progress view.
        waitUntil("the empty state") { (home.top as? ApprovalsFragment)?.view?.findViewById<View>(R.id.not_found_txt)?.visibility == View.VISIBLE }
        assertEquals(View.GONE, home.top.find<View>(R.id.fetching).visibility)
    }
}
