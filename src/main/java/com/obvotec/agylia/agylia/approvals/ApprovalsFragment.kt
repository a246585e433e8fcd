/*
 * Shows the user's approvals in two expandable sections, Pending and Resolved, with a search box
 * that swaps in a filtered list. When the view is created it either requests the approvals through
 * PAPIEndpoint.ReadApprovals or rebuilds the sections from the approvalList it already holds. Both
 * paths split approvalList by status into pending and resolved, reverse each from the order of the
 * answer, hand them to a new HeadersAdaptor and call setupView, which also builds the
 * SearchAdaptor over searchList. Search filters approvalList by title into searchList and switches
 * which of the two RecyclerViews is visible. An empty, unsuccessful or failed answer calls
 * emptyListSetup instead.
 */
package com.obvotec.agylia.agylia.approvals

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import com.obvotec.agylia.agylia.services.PAPIEndpoint.approvalsAPI.ReadApprovalsBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApprovalsFragment : Fragment() {

    /**
     * Built anew from headings, pending and resolved after every load that finds approvals; it
     * stays null until then.
     */
    var headingAdaptor: HeadersAdaptor? = null
    /**
     * Created in setupView; the search filter uses it with !! whenever approvalList has items.
     */
    var searchAdaptor: SearchAdaptor? = null
    /**
     * This list outlives the view. If it already holds items when the view is created, no request
     * is sent and the sections are rebuilt from it, unless an accept or reject was saved since.
     */
    var approvalList: MutableList<Approval> = mutableListOf()
    /**
     * Index 0 is the Pending section and index 1 is Resolved; as fragment fields, their open flags
     * carry over when the view is rebuilt.
     */
    var headings: Array<ApprovalsHeader> = arrayOf(ApprovalsHeader("Pending"), ApprovalsHeader("Resolved"))
    var searchHeading: Array<ApprovalsHeader> = arrayOf(ApprovalsHeader("Search"))
    var pending: ArrayList<Approval> = arrayListOf()
    var resolved: ArrayList<Approval> = arrayListOf()
    /**
     * Refilled in place by the search filter; setupView hands this same list to SearchAdaptor.
     */
    var searchList : ArrayList<Approval> = arrayListOf()
    var recyclerView: RecyclerView? = null
    var searchListView: RecyclerView? = null
    var adapter: RecAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_approvals_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val agylia = (activity as HomeActivity)?.agyliaApplication
        val approvalsObj = PAPIEndpoint(agylia!!)
        val user = (activity as HomeActivity)?.agyliaApplication?.userProfileInfo!!
        val username: String = user.ref
        val doneBtn = view.findViewById<View>(R.id.done_btn)
        doneBtn.setOnClickListener(View.OnClickListener {
            activity!!.onBackPressed()
        })

        headings[0].open = true
        // remove both reads and clears the flag that AddApprovalCommentFragment left on this
        // back-stack entry, so one saved flag forces one reload; a missing flag gives null, which
        // == true turns into false.
        val saved = (activity as HomeActivity).navController?.currentBackStackEntry?.savedStateHandle?.remove<Boolean>(AddApprovalCommentFragment.SAVED) == true
        if (this.approvalList.isEmpty() || saved) {
            val readApprovalsBody = ReadApprovalsBody(username, "mobile-admin.example")
            approvalsObj.ReadApprovals(readApprovalsBody, object : Callback<ArrayList<Approval>> {
                override fun onResponse(call: Call<ArrayList<Approval>>, response: Response<ArrayList<Approval>>) {
                    // An answer that comes after the user has left this screen is dropped.
                    activity ?: return
                    if (response.isSuccessful) {
                        val fetching = view.findViewById<View>(R.id.fetching)
                        fetching.visibility = View.GONE
                        approvalList.clear()
                        // A successful answer must carry a body; an empty array leads to the same
                        // not-found screen as a failure.
                        if (response.body()!!.size>0){
                            approvalList.addAll(response.body()!!)
                            // Only a status of exactly "Pending" counts as pending. Example:
                            // statuses Pending, X, Pending, Y give pending = [third, first] and
                            // resolved = [Y, X] after reversing, so the last item of the answer is
                            // shown first in each section.
                            val (pendingPart, _) = approvalList.partition { it.status == "Pending" }
                            pending = pendingPart as ArrayList<Approval>
                            pending.reverse()
                            val (_, resolvedPart) = approvalList.partition { it.status == "Pending" }
                            resolved = resolvedPart as ArrayList<Approval>
                            resolved.reverse()
                            // Only headings[0] is opened on this path, so Resolved keeps whatever
                            // open state it had in an earlier view.
                            headingAdaptor = HeadersAdaptor(activity as BaseActivity, headings, pending, resolved)

                            // set up the RecyclerView
                            setupView(view)
                        }
                        else {
                            fetching.visibility = View.GONE
                            emptyListSetup(view)
                        }
                    }
                    else {
                        val fetching = view.findViewById<View>(R.id.fetching)
                        fetching.visibility = View.GONE
                        emptyListSetup(view)
                    }
                }

                override fun onFailure(call: Call<ArrayList<Approval>>, t: Throwable) {
                    t.toString()
                    // As for an unsuccessful answer: the wait ends on the not-found text.
                    view.findViewById<View>(R.id.fetching).visibility = View.GONE
                    emptyListSetup(view)
                }
            })
        }
        else {
            // No request here; the split is the same as on the network path, and the sections are
            // reset to Pending open and Resolved closed.
            pending.clear()
            resolved.clear()
            val (pendingPart, _) = approvalList.partition { it.status == "Pending" }
            pending = pendingPart as ArrayList<Approval>
            pending.reverse()
            val (_, resolvedPart) = approvalList.partition { it.status == "Pending" }
            resolved = resolvedPart as ArrayList<Approval>
            resolved.reverse()
            val fetching = view.findViewById<View>(R.id.fetching)
            fetching.visibility = View.GONE

            headingAdaptor = HeadersAdaptor(activity as BaseActivity, headings, pending, resolved)
            headings[0].open = true
            headings[1].open = false
            setupView(view)
        }

        val searchView = view.findViewById<SearchView>(R.id.search_txt)
        searchView.setIconifiedByDefault(false)
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves the submit to the SearchView's default handling.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
            override fun onQueryTextChange(newText: String): Boolean {
                Log.i("onQueryTextChange", newText)
                // Filtering starts at three characters. Shorter text, including a cleared box,
                // goes to the else branch and brings back the sectioned list.
                if (newText.isNotEmpty() && newText.length>2){
                    // Each qualifying keystroke posts its own run 500 ms later with the text of
                    // that moment; earlier runs are not cancelled, so typing abcd runs the filter
                    // for abc and then for abcd.
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        if (!approvalList.isEmpty()){
                            searchList.clear()
                            for (approval in approvalList.iterator()) {
                                // A match is a case-insensitive substring of the title, so the
                                // query trip matches a title Business Trip; every title must be
                                // non-null here.
                                if (approval.title!!.lowercase().contains(newText.lowercase())) {
                                    searchList.add(approval)
                                }
                            }
                            // With no matches, visibility is left unchanged, so whatever list was
                            // shown before stays on screen, and a shown search list empties.
                            if (searchList.size > 0) {
                                // The main list is GONE while results are shown; switching back
                                // below uses INVISIBLE for the search list.
                                recyclerView!!.visibility = View.GONE
                                searchListView!!.visibility = View.VISIBLE
                                searchAdaptor!!.notifyDataSetChanged()
                            } else searchAdaptor!!.notifyDataSetChanged()
                        }
                    }, 500)
                } else {
                    // Toggling needs both views, which setupView assigns; until it has run,
                    // nothing changes.
                    if (searchListView != null && recyclerView != null){
                        searchListView?.visibility = View.INVISIBLE
                        recyclerView?.visibility = View.VISIBLE
                    }
                }
                // Returning true marks the change as handled.
                return true
            }
        })
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Must run after headingAdaptor is assigned, since the main list is given it here; the search
     * list starts hidden and only the filter shows it.
     */
    fun setupView(view: View){
        recyclerView = view.findViewById(R.id.expandableListView)
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.adapter = headingAdaptor
        recyclerView!!.setHasFixedSize(false)

        // A new SearchAdaptor is made on each call, over the same searchList that the filter
        // refills.
        searchAdaptor = SearchAdaptor(activity as BaseActivity, searchHeading, searchList)
        searchListView = view.findViewById(R.id.searchListView)
        searchListView!!.layoutManager = LinearLayoutManager(activity)
        searchListView!!.adapter = searchAdaptor
        searchListView!!.setHasFixedSize(false)
        searchListView!!.setVisibility(View.GONE);
    }

    /**
     * Leaves the not-found text as the only content: it hides the search list, title and search
     * box, so no query can be typed on this screen.
     */
    fun emptyListSetup(view: View){
        searchListView = view.findViewById(R.id.searchListView)
        searchListView!!.visibility = View.GONE
        val title = view.findViewById<TextView>(R.id.title)
        title.visibility = View.GONE

        val searchTxt = view.findViewById<SearchView>(R.id.search_txt)
        searchTxt.visibility = View.GONE
        var txt: View = view.findViewById<View>(R.id.not_found_txt)
        txt.visibility = View.VISIBLE
    }
}
