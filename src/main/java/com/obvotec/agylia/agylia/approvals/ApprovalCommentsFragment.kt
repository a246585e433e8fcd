/*
 * Lists the comments on one approval and lets the user go back or open the add-comment form.
 * onViewCreated binds the recycler view to the top-level adapter and list from
 * ApprovalCommentsFragmentKt.kt, then asks the server for the approval's comments by key and host.
 * A successful reply replaces the whole list and redraws it; a failure is only logged. The add
 * button hands the approval to the login controller with state "add".
 */
package com.obvotec.agylia.agylia.approvals

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import com.obvotec.agylia.agylia.services.PAPIEndpoint.approvalsAPI.ReadCommentsBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private const val ARG_PARAM1 = "approval"
private const val ARG_PARAM2 = "param2"

class ApprovalCommentsFragment : Fragment() {
    private var approval: Approval? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // onViewCreated later uses approval!!.key!!, so a missing argument throws there rather
            // than here.
            approval =  it.getSerializable(ARG_PARAM1) as Approval?
        }
    }
    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View? {
        return inflater.inflate(R.layout.fragment_approval_comments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var recyclerView = view.findViewById<RecyclerView>(R.id.comment_lst)

        val doneBtn = view.findViewById<View>(R.id.done_btn)


        doneBtn.setOnClickListener()
        {
            activity!!.onBackPressed()
        }


        // Replaces the top-level adapter on each view creation; the shared list still holds
        // earlier comments until the server reply replaces them.
        adapter = CommentsAdaptor(activity as HomeActivity, approvalComments)
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        var addBtn = view.findViewById<TextView>(R.id.add_btn)


        val agylia = (activity as HomeActivity)
        val scope = agylia!!.agyliaApplication!!.applicationScope

        val papiApprovals = PAPIEndpoint((activity as HomeActivity).agyliaApplication)
        // Comments are fetched anew by the approval key and the scope host every time the view is
        // created.
        var readBody: ReadCommentsBody? = ReadCommentsBody(ReadCommentsBody.Params(approval!!.key!!, scope!!.host))

        papiApprovals!!.readComments(readBody!!, object : Callback<ArrayList<ApprovalComment>> {
            override fun onResponse(call : Call<ArrayList<ApprovalComment>>, response: Response<ArrayList<ApprovalComment>>)
            {

                // Only a successful status changes the list; an error status leaves the previous
                // comments on screen.
                if (response.isSuccessful == true) {
                    approvalComments.clear()
                    // body()!! throws if a successful reply carries no body.
                    approvalComments.addAll(response.body()!!)
                    // Redraws through the top-level adapter, which by then belongs to the most
                    // recently created view.
                    adapter!!.notifyDataSetChanged()
                }
            }

            override fun onFailure(call : Call<ArrayList<ApprovalComment>>, t: Throwable)
            {
                Log.e("Approvals",t!!.toString())
            }
        })




        addBtn.setOnClickListener() {
            val homeActivity = activity as HomeActivity
            // State "add" makes AddApprovalCommentFragment post a plain comment and skip the SAVED
            // flag.
            approval?.let { homeActivity.loginController.showAddApprovalComments(it, "add") }
        }

    }

    companion object {
        @JvmStatic
        fun newInstance(param1 : Approval, param2: String) = ApprovalCommentsFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_PARAM1, param1)
                putString(ARG_PARAM2, param2)
            }
        }
    }
}
