/*
 * Edits a task's submission and sends it through the server's task flow. onViewCreated maps the
 * completion state through getState onto the buttons it shows and whether the text can be edited.
 * Each button passes its transition to setTask, which posts the learner's ref, the task id, the
 * current text and the transition's name. The item and the task outlive a restore through the
 * saved state, the item as its primary key and the task as JSON.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.EvidenceBottomSheet
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskLandingFragment
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task.CancelTaskBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task.SetTaskBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The task's submission: its text, its evidence, and the submit, save and cancel transitions. An
 * open task (not attempted, attempted or rejected) can be saved or submitted; one pending approval
 * can only be cancelled. After each transition the landing page fetches the task again.
 */
class SubmitFragment(var item: CatalogueItem, var taskItem: TaskItem, var taskFragment: TaskLandingFragment) : Fragment() {

    // The framework makes the page again with no arguments after a rotation or a restore of the
    // app; it then takes back the item, the task and the landing page it kept when it was saved.
    constructor() : this(CatalogueItem(), TaskItem(), TaskLandingFragment())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a restore brings a bundle. The item is looked up in the store by the key
        // onSaveInstanceState wrote, and the task is rebuilt from its JSON. The landing page must
        // be this fragment's parent, or the cast throws.
        savedInstanceState?.let {
            item = (activity as BaseActivity).realmDB!!.getBaseCatalogueItemViaKey(it.getString("item")!!)
            taskItem = Gson().fromJson(it.getString("task"), TaskItem::class.java)
            taskFragment = parentFragment as TaskLandingFragment
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The primary key must not be null here, because onCreate reads it back with !! on
        // restore.
        outState.putString("item", item.primaryKey)
        outState.putString("task", Gson().toJson(taskItem))
    }

    /**
     * Set in onViewCreated; setTask reads it for the text it sends.
     */
    internal lateinit var submissionText: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.task_submit_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        submissionText = view.findViewById(R.id.task_submission_txt)
        submissionText.setText(taskItem.task!!.submission_text)

        val state = getState()
        // For example, "Rejected" gives rejected, so the text stays editable and submit and save
        // show. "PendingApproval" disables the text and shows only cancel. Any state other than
        // these four hides all three buttons.
        val open = state == TaskFlowState.state.notAttempted || state == TaskFlowState.state.attempted || state == TaskFlowState.state.rejected
        submissionText.isEnabled = open
        showButton(view, R.id.task_submit_btn, open, TaskFlowState.Transition.submit)
        showButton(view, R.id.task_save_btn, open, TaskFlowState.Transition.save)
        showButton(view, R.id.task_cancel_btn, state == TaskFlowState.state.pendingApproval, TaskFlowState.Transition.cancel)

        // The evidence sheet lists the files and removes them.
        val evidenceTxt = view.findViewById<TextView>(R.id.task_evidence_btn)
        val evidence = taskItem.evidence.toList()
        evidenceTxt.visibility = if (evidence.isEmpty()) View.GONE else View.VISIBLE
        // With no files the link is hidden, so the text only ever reads "1 evidence file", or "N
        // evidence files" for N of two or more.
        evidenceTxt.text = if (evidence.size == 1) "1 evidence file" else "${evidence.size} evidence files"
        evidenceTxt.setOnClickListener {
            val bottomSheet = EvidenceBottomSheet()
            bottomSheet.populateAdaptor(evidence, item.id)
            bottomSheet.show((activity as BaseActivity).supportFragmentManager, EvidenceBottomSheet.TAG)
        }
    }

    private fun showButton(view: View, id: Int, shown: Boolean, transition: TaskFlowState.Transition) {
        val button = view.findViewById<View>(id)
        button.visibility = if (shown) View.VISIBLE else View.GONE
        button.setOnClickListener { setTask(transition) }
    }

    // The server's completion state, e.g. "PendingApproval" or "Completed", as a TaskFlowState.
    fun getState(): TaskFlowState.state {
        // A null state becomes empty, which matches no name and gives unsupported. The first enum
        // value, in declaration order, whose name starts the state wins, ignoring case; for
        // example, "PendingApproval" gives pendingApproval.
        val completionState = taskItem.task!!.completionState ?: ""
        return TaskFlowState.state.values().firstOrNull { completionState.startsWith(it.name, ignoreCase = true) }
            ?: TaskFlowState.state.unsupported
    }

    fun setTask(transition: TaskFlowState.Transition) {
        val baseActivity = activity as BaseActivity
        val learner = baseActivity.getUserProfileFromRealm()!!.ref
        val taskId = taskItem.task!!.id
        // The text is read when the button is tapped, so the current edits go with every
        // transition, cancel included.
        val text = submissionText.text.toString()
        val papiEndpoint = PAPIEndpoint(baseActivity.agyliaApplication)
        val callback = object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    taskFragment.lookUpTask()
                } else {
                    Log.e("Task API", "Error submitting: " + response.code())
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.e("Task API", "Error submitting")
            }
        }
        // Save and submit both go to SetTask and differ only in the transition name sent.
        if (transition == TaskFlowState.Transition.cancel) {
            papiEndpoint.CancelTask(CancelTaskBody(taskId, learner, text, transition.name), callback)
        } else {
            papiEndpoint.SetTask(SetTaskBody(taskId, learner, text, transition.name), callback)
        }
    }
}
