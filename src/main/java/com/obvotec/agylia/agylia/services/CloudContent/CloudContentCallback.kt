package com.obvotec.agylia.agylia.services.CloudContent

import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem

/**
 * Receives the outcomes of CloudContentService lookups: one found-method per lookup kind, each
 * given the parsed response. downloadStopped signals that an item lookup failed, and
 * publishProgress reports integer progress.
 */
interface CloudContentCallback {
    /**
     * CloudContentService always passes a non-null body.
     */
    fun foundItemDownloadUrl(item: CatalogueItem, requestResponse: ContentRequestResponse)
    fun publishProgress(progress: Int)
    fun downloadStopped()
    fun foundTaskEvidenceURL(attachment: Attachment, name: String, url: String, host: String, requestResponse: ContentRequestResponse)
    fun foundAttachmentDownloadUrl(name: String, url: String, requestResponse: ContentRequestResponse)
}
