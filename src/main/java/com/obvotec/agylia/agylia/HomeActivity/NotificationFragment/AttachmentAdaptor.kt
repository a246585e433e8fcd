/*
 * Shows a fixed list of attachments by filename and, when a row is tapped, asks
 * CloudContentService to resolve that attachment's download URL. The adapter passes itself as the
 * CloudContentCallback, so the result returns through foundAttachmentDownloadUrl. That method
 * hands the URL and name to the hosting activity's controller to open as a web file. The request
 * needs the context to be a BaseActivity, and the callback needs it to be a HomeActivity.
 */
package com.obvotec.agylia.agylia.HomeActivity.NotificationFragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentService
import com.obvotec.agylia.agylia.services.CloudContent.ContentRequestResponse

import com.obvotec.agylia.agylia.HomeActivity.HomeActivity

/**
 * itemId is sent with every attachment URL request, alongside the attachment's filename and
 * launchPath.
 */
open class AttachmentAdaptor(
    val itemId: String,
    val attachments: List<Attachment>,
    val context: Context
) :
    RecyclerView.Adapter<AttachmentAdaptor.ViewHolder>(), CloudContentCallback {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentAdaptor.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.attachment_item_layout, parent, false)
        return AttachmentAdaptor.ViewHolder(view) //return a new view holder
    }

    override fun getItemCount(): Int {
        return attachments.size //gets attachments.size entries
    }

    override fun onBindViewHolder(holder: AttachmentAdaptor.ViewHolder, position: Int) {
        holder.textView.text = attachments[position].filename //sets the file name of the attachment

        // A fresh CloudContentService is built on each tap. The lambda captures the position from
        // bind time, so it requests the attachment that was shown when this holder was last bound.
        holder.parent.setOnClickListener {
            val cloudContentService = CloudContentService((context as BaseActivity).agyliaApplication)
            cloudContentService.fetchAttachmentURL(
                attachments[position].filename, attachments[position].launchPath,
                itemId,
                this
            )
        }
    }


    /**
     * parent is the row view itself, so tapping anywhere on the row starts the URL request.
     */
    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var parent = view
        val textView = view.findViewById<TextView>(R.id.attachment_name_txt)
    }

    override fun foundItemDownloadUrl(item: CatalogueItem, requestResponse: ContentRequestResponse) {
        TODO("Not yet implemented")
    }

    /**
     * Reached after fetchAttachmentURL resolves a URL. The cast throws ClassCastException unless
     * the adapter's context is a HomeActivity.
     */
    override fun foundAttachmentDownloadUrl(name: String, url: String, requestResponse: ContentRequestResponse) {
        val activity = (context as HomeActivity)

        activity.controller.openWebfile(url, name)
    }

    override fun foundTaskEvidenceURL(
        attachment: Attachment,
        name: String,
        url: String,
        host: String,
        requestResponse: ContentRequestResponse
    ) {
        TODO("Not yet implemented")
    }

    override fun publishProgress(progress: Int) {
        TODO("Not yet implemented")
    }

    override fun downloadStopped() {
        TODO("Not yet implemented")
    }
}
