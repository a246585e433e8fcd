/*
 * Lists a task's evidence files in a RecyclerView, with one more row at the end that deletes every
 * listed file through the PAPI endpoint. Tapping a file row asks CloudContentService for access
 * details and passes this adaptor as the CloudContentCallback. foundTaskEvidenceURL then builds a
 * storage URL and hands it to the HomeActivity controller to open. The item id, attachment list
 * and context come from the parent AttachmentAdaptor. The click handlers cast that context to
 * BaseActivity or HomeActivity, so the adaptor must be built with an activity of that kind.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.NotificationFragment.AttachmentAdaptor
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentService
import com.obvotec.agylia.agylia.services.CloudContent.ContentRequestResponse
import com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task.DeleteEvidenceBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EvidenceAdaptor : AttachmentAdaptor, CloudContentCallback {

    constructor(itemId: String, attachments: List<Attachment>, context: Context) : super(itemId, attachments, context) {
    }

    // One extra row for the "Remove all" entry
    override fun getItemCount(): Int {

        // With three attachments the count is 4: positions 0 to 2 show files and position 3 is the
        // "Remove all" row.
        return attachments.size + 1
    }

    override fun onBindViewHolder(holder: AttachmentAdaptor.ViewHolder, position: Int) {

        // Positions below the list size are file rows; the only other position the count allows,
        // equal to the size, is the "Remove all" row.
        if (position < attachments.count()) {
            holder.textView!!.text = attachments[position].filename
            holder.parent.setOnClickListener {

                // The cast throws ClassCastException if the adaptor was built with a context that
                // is not a BaseActivity.
                val baseActivity = context as BaseActivity
                val cloudContentService = CloudContentService(baseActivity.agyliaApplication)
                cloudContentService.fetchTaskEvidenceURL(attachments[position], itemId, this)
            }
        } else {

            holder.textView!!.text = "Remove all"
            holder.textView.setTextColor(Color.RED)
            holder.parent.setOnClickListener {

                // This row needs a HomeActivity for the stored user profile; the !! on
                // getUserProfileFromRealm throws if no profile is stored.
                val homeActivity = context as HomeActivity
                val papi = PAPIEndpoint(homeActivity.application as AgyliaApplication)
                val userProfile: UserProfile = homeActivity.getUserProfileFromRealm()!!
                // One delete request goes out per attachment, each with its own callback; the
                // requests are all queued in this loop and none waits for another.
                for (evidence in attachments) {

                    // Each request names the task by itemId, the user by the profile's ref and the
                    // file by its launchPath.
                    papi.deleteTaskEvidence(DeleteEvidenceBody(itemId, userProfile.ref, evidence.launchPath), object : Callback<Void> {

                        override fun onFailure(call: Call<Void>, t: Throwable) {
                            // A failed request is only logged; the other deletions were already
                            // queued and still run.
                            Log.e("Task API", "Error submitting")
                        }

                        override fun onResponse(call: Call<Void>, response: Response<Void>) {

                            if (response.isSuccessful) {
                                Log.e("Task API", "Submitting successful")
                            }
                        }
                    })
                }
            }
        }
    }

    override fun foundItemDownloadUrl(item: CatalogueItem, requestResponse: ContentRequestResponse) {
        TODO("Not yet implemented")
    }

    override fun foundAttachmentDownloadUrl(
        name: String,
        url: String,
        requestResponse: ContentRequestResponse
    ) {
    }

    override fun foundTaskEvidenceURL(
        attachment: Attachment,
        name: String,
        url: String,
        host: String,
        requestResponse: ContentRequestResponse
    ) {
        // Although the target type is nullable, the cast still throws for any context that is not
        // a HomeActivity.
        val homeActivity: HomeActivity? = this.context as HomeActivity?
        val s3Host = requestResponse.hosts[0]
        val path = requestResponse.ref
        val theApplication = homeActivity?.application as AgyliaApplication
        val cloudStorageUrl =
            "https://" + s3Host + "/" + host + "/" + path + theApplication.userProfileService.userUID +
                    "/" + attachment.launchPath + "?access_token=" + requestResponse.token + "&bypass_rewrite=true"
        (this.context as HomeActivity).controller.openWebfile(cloudStorageUrl, attachment.filename)
    }

    override fun publishProgress(progress: Int) {
        TODO("Not yet implemented")
    }

    override fun downloadStopped() {
        TODO("Not yet implemented")
    }

    class ViewHolder: RecyclerView.ViewHolder {

        var view:View
        var parent:View
        val textView:TextView
        constructor(view: View) : super(view) {
            this.view = view
            parent = view
            textView = view.findViewById(R.id.attachment_name_txt)
        }
    }
}
