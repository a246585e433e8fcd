/*
 * Shows a local image file full screen, under a toolbar whose navigation button goes back. The
 * path comes in through the arguments bundle that newInstance builds, and onCreateView decodes the
 * file into a bitmap. The class also implements the cloud-content and UI-update callback
 * interfaces.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.CustomUi.UiUpdateCallback
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.services.CloudContent.ContentRequestResponse

class ImageFragment: Fragment(), CloudContentCallback, UiUpdateCallback {

    companion object {
        private val TAG = "ImageFragment"
        /**
         * Each newInstance call overwrites this with the newest instance, and the field is shared
         * by the whole class, not kept per fragment.
         */
        private var fragment: ImageFragment? = null
        val PATH = "path"

        fun newInstance(imagePath: String) : ImageFragment {
            fragment = ImageFragment()
            val args = Bundle()
            args.putString(PATH, imagePath)
            fragment!!.arguments = args
            return fragment!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.image_view_fragment, container, false)

        // Needs the arguments set by newInstance, since arguments!! throws without them.
        val path = arguments!!.getSerializable(PATH) as String

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // The back arrow hands off to the host activity's own back handling, so it acts as the
        // system back key would.
        toolbar.setNavigationOnClickListener {
            activity!!.onBackPressed()
        }

        // decodeFile returns null when the file is missing or is not an image, and a null bitmap
        // leaves the ImageView empty.
        view.findViewById<ImageView>(R.id.imageview).setImageBitmap(BitmapFactory.decodeFile(path))

        return view
    }

    override fun updateAccessUi(hasAccess: Boolean) {
        TODO("Not yet implemented")
    }

    override fun foundAttachmentDownloadUrl(name: String, url: String, requestResponse: ContentRequestResponse) {
        TODO("Not yet implemented")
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

    override fun foundItemDownloadUrl(item: CatalogueItem, requestResponse: ContentRequestResponse) {

    }

    override fun publishProgress(progress: Int) {

    }

    override fun returnStringValue(value: String) {

    }

    override fun downloadStopped() {

    }
}
