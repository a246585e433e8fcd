/*
 * Works like AttachmentBottomSheet, but its list is driven by an EvidenceAdaptor. It reuses the
 * parent's fields, so the caller still stores the list and item id with populateAdaptor before the
 * sheet is shown. onViewCreated then builds a vertical RecyclerView with dividers around the new
 * adaptor.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent.EvidenceAdaptor
import com.obvotec.agylia.agylia.R

class EvidenceBottomSheet : AttachmentBottomSheet() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        attachmentList = view.findViewById(R.id.attach_list)

        val llm = LinearLayoutManager(context)
        attachmentList!!.layoutManager = llm
        val dividerItemDecoration = DividerItemDecoration(
            attachmentList!!.context,
            llm.orientation
        )
        attachmentList!!.addItemDecoration(dividerItemDecoration)
        // mAdapter is typed as AttachmentAdaptor in the parent, so an EvidenceAdaptor can be
        // assigned to it. As in the parent, this throws if populateAdaptor has not stored a list.
        mAdapter = EvidenceAdaptor(itemId, attachments!!, context!!)
        attachmentList!!.adapter = mAdapter
    }
    /**
     * Only stores the values, like the parent version, and must be called before the view is
     * created.
     */
    override fun populateAdaptor(list: List<Attachment>, itemId: String) {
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
