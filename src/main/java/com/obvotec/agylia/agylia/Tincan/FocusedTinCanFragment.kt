package com.obvotec.agylia.agylia.Tincan

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.AgyliaService.CatalogueService
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentService
import com.obvotec.agylia.agylia.services.CloudContent.ContentRequestResponse

/**
 * The focused home page: shows the static item "focus" in a web view. A "ce" action opens that
 * catalogue item's course online; any other action opens its "loc" address, or the action itself.
 */
class FocusedTinCanFragment : Fragment(), CloudContentCallback {

    lateinit var webView: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.forum_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        webView = view.findViewById(R.id.webview)
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        val homeActivity = activity as HomeActivity
        val action = Uri.parse(homeActivity.controller.getFocusedTile()?.action ?: return)
        if (action.scheme == "ce") {
            val app = homeActivity.agyliaApplication
            val open = { homeActivity.realmDB!!.getCatalogItemViaIdOrNull(action.host!!)?.let { CloudContentService(app).fetchItemDownloadUrls(it, this, false) } }
            // On a first start the item comes with the catalogue, which is still on its way.
            if (open() == null) app.catalogueService.fetchCatalogue(object : CatalogueService.CatalogCallBack { override fun fetchedCatalog() { open() } })
        } else {
            webView.loadUrl(action.getQueryParameter("loc") ?: action.toString())
        }
    }

    override fun foundItemDownloadUrl(item: CatalogueItem, requestResponse: ContentRequestResponse) {
        // The answer can arrive after the view is gone.
        if (view == null) return
        item.itemStart((activity as HomeActivity).agyliaApplication)
        webView.loadUrl(requestResponse.getCourseUrl(item))
    }

    override fun publishProgress(progress: Int) {}

    override fun downloadStopped() {}

    override fun foundTaskEvidenceURL(attachment: Attachment, name: String, url: String, host: String, requestResponse: ContentRequestResponse) {}

    override fun foundAttachmentDownloadUrl(name: String, url: String, requestResponse: ContentRequestResponse) {}
}
