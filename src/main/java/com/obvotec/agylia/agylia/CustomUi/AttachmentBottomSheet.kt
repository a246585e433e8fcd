/*
 * Shows a list of attachments in a modal bottom sheet. The caller first passes the list and an
 * item id to populateAdaptor and then shows the sheet. When the view is built, onViewCreated wires
 * a vertical RecyclerView with divider lines to an AttachmentAdaptor made from those stored
 * values. populateAdaptor must run before the view is created, because attachments is read with a
 * non-null assertion there.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.HomeActivity.NotificationFragment.AttachmentAdaptor
import com.obvotec.agylia.agylia.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class AttachmentBottomSheet : BottomSheetDialogFragment() {
    /**
     * Built in onViewCreated, so it stays null until the view exists.
     */
    internal var mAdapter: AttachmentAdaptor? = null
    var attachmentList: RecyclerView? = null
    /**
     * Passed to the adaptor, and stays empty until populateAdaptor sets it.
     */
    var itemId: String = ""

    var attachments: List<Attachment>? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        attachmentList = view.findViewById(R.id.attach_list)

        val llm = LinearLayoutManager(context)
        attachmentList!!.layoutManager = llm
        val dividerItemDecoration = DividerItemDecoration(
            attachmentList!!.context,
            llm.orientation
        )
        attachmentList!!.addItemDecoration(dividerItemDecoration)
        // Throws if populateAdaptor was not called first, or if the fragment has no context at
        // this point.
        mAdapter = AttachmentAdaptor(itemId, attachments!!, context!!)
        attachmentList!!.adapter = mAdapter
    }
    /**
     * Only stores its arguments. The adaptor is built once in onViewCreated, so a sheet whose view
     * already exists keeps showing the old list.
     */
    open fun populateAdaptor(list: List<Attachment>, itemId: String){
        this.itemId = itemId;
        this.attachments = list
    }
    companion object {
        const val TAG = "ModalBottomSheet"
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)

    }
}
