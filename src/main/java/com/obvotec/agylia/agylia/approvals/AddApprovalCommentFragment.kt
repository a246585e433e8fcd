/*
 * Shows a one-field form where the user writes a comment on an approval and sends it to the
 * server. newInstance packs the approval and a state string into the arguments, onCreate unpacks
 * them, and onViewCreated wires the text watcher and the save button. The watcher keeps save
 * enabled only for non-empty text. save picks the request by state: "add" posts a plain comment,
 * "approve" accepts, and any other value rejects. On a response the fragment goes back, first
 * flagging the previous back stack entry under SAVED unless the state was "add".
 */
package com.obvotec.agylia.agylia.approvals

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import com.obvotec.agylia.agylia.services.PAPIEndpoint.approvalsAPI.AcceptApprovalBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.approvalsAPI.AddApprovalComment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The approval, as LoginController.showAddApprovalComments stores it.
 */
private const val ARG_PARAM1 = "approval"
/**
 * Argument key for the state string that save compares with "add" and "approve".
 */
private const val ARG_PARAM2 = "state"

class AddApprovalCommentFragment : Fragment() {

    /**
     * Filled from the arguments in onCreate; save dereferences it with !!, so the fragment has to
     * be built through newInstance.
     */
    private var approval: Approval? = null
    private var param2: String? = null
    /**
     * Bound in onViewCreated; the text watcher dereferences it with !!, so text changes must not
     * fire before the view is set up.
     */
    private var saveBtn: TextView? = null
    /**
     * Chooses the request in save; null or any value other than "add" or "approve" ends in a
     * reject call.
     */
    private var state: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The cast to the nullable type means a missing argument leaves approval null here
            // instead of throwing.
            approval = it.getSerializable(ARG_PARAM1) as Approval?
            state = it.getString(ARG_PARAM2)
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_approval_comment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        saveBtn = view.findViewById(R.id.save_btn)
        val editText = view.findViewById<TextView>(R.id.comment_txt)
        editText.addTextChangedListener(mTextWatcher)
        // The text is read when the button is clicked, not when the listener is attached.
        saveBtn!!.setOnClickListener { save(editText.text.toString()) }
    }

    /** Sends the comment with AddComment, or with AcceptApproval or RejectApproval by state, then goes back. */
    private fun save(text: String) {
        // Casting the host to HomeActivity throws ClassCastException if the fragment sits in any
        // other activity.
        val app = (activity as HomeActivity).agyliaApplication
        val user = app.userProfileInfo!!
        val a = approval!!
        val host = app.applicationScope!!.host
        val papi = PAPIEndpoint(app)
        // One callback serves all three requests; a failure is only logged and the fragment stays
        // open.
        val done = object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // The approvals list reads the server again after an accept or reject.
                if (state != "add") (activity as? HomeActivity)?.navController?.previousBackStackEntry?.savedStateHandle?.set(SAVED, true)
                activity?.onBackPressed()
            }
            override fun onFailure(call: Call<Void>, t: Throwable) { Log.e("Approvals", t.toString()) }
        }
        if (state == "add") {
            // Example: state "add" with approval key K sends Params(K, host), the text with the
            // user's ref and name, and the key, title, type and content_type; any of those being
            // null throws before the call is made.
            papi.addApprovalComment(AddApprovalComment(AddApprovalComment.Params(a.key!!, host), AddApprovalComment.Comment(text, user.ref, user.name),
                AddApprovalComment.Approval(a.key!!, a.title!!, a.type!!, a.content_type!!)), done)
            return
        }
        // Accept and reject share one body built from the key, the host and the whole approval,
        // with the comment attached afterwards.
        val body = AcceptApprovalBody(a.key!!, host, a)
        body.comment = AcceptApprovalBody.Comment(text, user.ref, user.name)
        if (state == "approve") papi.acceptApproval(body, done) else papi.rejectApproval(body, done)
    }
    companion object {
        /** Set on the approvals list's back stack entry once an accept or reject is saved. */
        const val SAVED = "approvalSaved"

        /**
         * The arguments Bundle keeps the approval and state across fragment recreation, which
         * plain fields would lose.
         */
        @JvmStatic
        fun newInstance(param1: Approval, param2: String) =
            AddApprovalCommentFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
    // Enables the save button only while the comment text is not empty.
    private val mTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Example: typing "ok" gives length 2, so save is enabled in the primary colour;
            // deleting back to length 0 disables it and turns it grey.
            if (s.isNotEmpty()) {
                saveBtn!!.isEnabled = true
                saveBtn!!.setTextColor(context!!.resources.getColor(R.color.colorPrimary))
            }
            else {
                saveBtn!!.isEnabled = false
                saveBtn!!.setTextColor(context!!.resources.getColor(R.color.materialGrey500))
            }
        }
        override fun afterTextChanged(s: Editable) {}
    }
}
