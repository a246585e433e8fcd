/*
 * Shows a task's instructions page. The catalogue item's description and the task's long
 * description are rendered as Markdown with Markwon. A button opens the task's attachments in a
 * bottom sheet kept on the parent TaskLandingFragment. After a restore, onCreate rebuilds the
 * item, task and landing page from what onSaveInstanceState stored and from the parent fragment.
 * onViewCreated fills the text and then calls lookForAttachment, which relies on the view already
 * existing.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentBottomSheet
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskLandingFragment
import com.obvotec.agylia.agylia.R
import com.google.gson.Gson

import ru.noties.markwon.Markwon

/**
 * A fragment representing a single Task object.
 */
class InstructionsFragment(var item: CatalogueItem, var taskItem: TaskItem, var taskFragment: TaskLandingFragment?) : Fragment() {

    // The framework makes the page again with no arguments after a rotation or a restore of the
    // app; it then takes back the item, the task and the landing page it kept when it was saved.
    constructor() : this(CatalogueItem(), TaskItem(), null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // The item is looked up again in the realm database by the primary key saved below, so
            // it must still be stored there; the task comes back from its Gson JSON.
            item = (activity as BaseActivity).realmDB!!.getBaseCatalogueItemViaKey(it.getString("item")!!)
            taskItem = Gson().fromJson(it.getString("task"), TaskItem::class.java)
            // After a restore the landing page is taken from parentFragment, so this page must be
            // a child of a TaskLandingFragment or the cast throws.
            taskFragment = parentFragment as TaskLandingFragment
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The keys "item" and "task" must match the ones onCreate reads back.
        outState.putString("item", item.primaryKey)
        outState.putString("task", Gson().toJson(taskItem))
    }

    private val ARG_OBJECT = "object"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.instructions_fragment_layout, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Show the Object number in the text view.
        arguments?.takeIf { it.containsKey(ARG_OBJECT) }?.apply {
            val textView = view.findViewById<TextView>(R.id.value)
            textView.text = getInt(ARG_OBJECT).toString()
        }

        val textView = view.findViewById<TextView>(R.id.description_txt)
        val markwon = Markwon.create(this.context!!)

        // The text is set only when item.description is non-null. The task's long description
        // follows it with no separator, and taskItem.task!! throws if the task has no task body.
        item.description?.apply {
            markwon.setMarkdown(
                textView,
                getTenCharPerLineString(this + taskItem.task!!.long_description)
            )
        }
        lookForAttachment()
    }

    fun lookForAttachment() {
        // The cast throws if the view is null or lacks attachment_btn, which is why this runs from
        // onViewCreated, once this.view is set.
        val attachmentTxt = this.view?.findViewById<View>(R.id.attachment_btn) as TextView

        // Hidden first, so a task with no attachments shows no button.
        attachmentTxt.visibility = View.INVISIBLE
        val numberOfAttachment = taskItem.attachments.count()
        if (numberOfAttachment > 0) {
            attachmentTxt.visibility = View.VISIBLE
            // Three attachments give "3 attachments"; one gives "1 attachment".
            if(numberOfAttachment > 1)
                attachmentTxt.text = "$numberOfAttachment attachments"
            else
                attachmentTxt.text = "1 attachment"

            val attachmentArray = taskItem.attachments.toList()
            // Each call sets a new AttachmentBottomSheet on the landing page and fills it with a
            // copy of the list and the item id. The click handler reads the sheet from the landing
            // page at tap time, so it shows whichever sheet was set last.
            taskFragment!!.setBottomSheet(AttachmentBottomSheet())
            taskFragment!!.attachmentBottomSheet!!.populateAdaptor(attachmentArray, item.id)
            attachmentTxt.setOnClickListener {

                taskFragment!!.attachmentBottomSheet!!.show((this.activity as BaseActivity).supportFragmentManager, "ModalBottomSheet")
            }
        }
    }

    // Walks the text in 60-character chunks and joins them back together
    fun getTenCharPerLineString(text: String): String {

        var newStr: String = ""
        var oldStr: String
        var line: String
        oldStr = text
        // A 130-character text is cut into 60, 60 and 10 characters and rejoined, giving the same
        // 130 characters in the same order.
        while (oldStr.length > 60) {
            line = oldStr.substring(0, 60)
            newStr += line
            oldStr = oldStr.substring(60)
        }
        newStr += oldStr.substring(0)
        return newStr
    }
}
