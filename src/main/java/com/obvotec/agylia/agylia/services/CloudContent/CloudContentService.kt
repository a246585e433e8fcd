/*
 * Resolves download URLs for catalogue items, task evidence and attachments by asking the papi
 * content service. Each method builds a CloudContentRequest with ip-address "::1", the application
 * host as scope and the given id as ref. It then creates a new CloudContentAPIManager from the
 * papi service address and the application credentials and sends the request through
 * getDownloadUrl. Replies arrive asynchronously and go to the optional CloudContentCallback, while
 * errors and network failures are logged. Only the item lookup tells the callback about failures.
 */
package com.obvotec.agylia.agylia.services.CloudContent

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Application.ApplicationService
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Util.Logger

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CloudContentService(internal var application: AgyliaApplication) {


    /**
     * Resolves a launch URL for a catalogue item. Error responses and network failures are logged
     * and reported through callback.downloadStopped.
     */
    fun fetchItemDownloadUrls(item: CatalogueItem, callback : CloudContentCallback?, courseDownload: Boolean){
        // Choose the launch name: package.zip for zip packages, the bridge path for SCORM,
        // otherwise the launch path or the original filename
        var name : String
        // For these types, a name containing ".zip" anywhere, such as "a.zip.txt", is requested as
        // package.zip; every other type uses originalFilename.
        if(item.type == CatalogueItem.TYPE_TINCAN || item.type == CatalogueItem.TYPE_SCORM || item.type == CatalogueItem.TYPE_FILE)
        {
            if(item.name.contains(".zip"))
            {
                name = "package.zip"
            }
            else
            {
                if(item.type == CatalogueItem.TYPE_SCORM)
                {
                    // SCORM content is launched through the bridge page, with launchPath appended
                    // as the query value as-is.
                    name = ".orbit/bridge/index.html?launch_path=" + item.launchPath
                }
                else
                {
                    // An empty launchPath falls back to the file name: a TYPE_FILE item with
                    // launchPath "" and originalFilename "report.pdf" requests "report.pdf".
                    if(item.launchPath.length > 0)
                    {
                        name = item.launchPath
                    }
                    else {
                        name = item.originalFilename
                    }
                }
            }
        }
        else
        {
            name = item.originalFilename
        }


        // The !! throws NullPointerException here if no application scope is set.
        val host = application.getApplicationScope()!!.host
        val ref = item.id

        val contentRequest = CloudContentRequest("::1", name, host, ref)

        // A missing papi service entry also throws before any request is sent.
        val papiInfo : ApplicationService = application.getService("papi")!!
        val papiAddress = papiInfo.serviceAddress
        val papiPort = papiInfo.servicePort
        // Creating a manager per call also replaces the shared Retrofit instance.
        val  manager = CloudContentAPIManager(papiAddress, papiPort, application.applicationScope!!)

        manager.getDownloadUrl(contentRequest, object : Callback<ContentRequestResponse> {

            override fun onResponse(call: Call<ContentRequestResponse>, response: Response<ContentRequestResponse>) {

                if(response.isSuccessful){

                    // On a 2xx response, the !! on body() backs the non-null promise of
                    // CloudContentCallback.
                    callback?.foundItemDownloadUrl(item, response.body()!!)

                }else{
                    Logger.getInstance().createFlurryLog("CloudContentService", "GetDownloadUrl unSuccessful: " + response.message())
                    // Non-2xx replies end the download in the same way as the network failures
                    // below.
                    callback?.downloadStopped()
                }

            }

            override fun onFailure(call: Call<ContentRequestResponse>, t: Throwable) {
                Logger.getInstance().createFlurryLog("CloudContentService", "GetDownloadUrl unSuccessful: " + t.message)
                callback?.downloadStopped()

            }
        })

    }

    /**
     * Requests the evidence by the attachment's filename under the given id. On success it passes
     * back the launchUrl, name and host together with the full response.
     */
    fun fetchTaskEvidenceURL(attachment: Attachment, id: String, callback: CloudContentCallback?) {


        val name = attachment.filename
        val host = application.getApplicationScope()!!.host
        val  ref = id

        val contentRequest = CloudContentRequest("::1", name, host, ref)
        val papiInfo : ApplicationService = application.getService("papi")!!

        val papiAddress = papiInfo.serviceAddress
        val papiPort = papiInfo.servicePort
        val manager = CloudContentAPIManager(papiAddress, papiPort, application.applicationScope!!)


        manager.getDownloadUrl(contentRequest, object : Callback<ContentRequestResponse> {

            override fun onResponse(call: Call<ContentRequestResponse>, response: Response<ContentRequestResponse>) {

                if(response.isSuccessful){
                    callback?.foundTaskEvidenceURL(attachment, name, response.body()!!.launchUrl, host, response.body()!!)

                }else{
                    // Here errors are only logged and the callback is not told, which differs from
                    // fetchItemDownloadUrls.
                    Logger.getInstance().createFlurryLog("CloudContentService", "GetDownloadUrl unSuccessful: " + response.message())


                }

            }

            override fun onFailure(call: Call<ContentRequestResponse>, t: Throwable) {
                Logger.getInstance().createFlurryLog("CloudContentService", "GetDownloadUrl unSuccessful: " + t.message)


            }
        })
    }

    /**
     * name is only echoed back to the callback, while attachment is the launch name sent in the
     * request.
     */
    fun fetchAttachmentURL(name: String, attachment: String, id: String, callback: CloudContentCallback?) {


        val host = application.getApplicationScope()!!.host
        val  ref = id

        val contentRequest = CloudContentRequest("::1", attachment, host, ref)
        val papiInfo : ApplicationService = application.getService("papi")!!

        val papiAddress = papiInfo.serviceAddress
        val papiPort = papiInfo.servicePort
        val manager = CloudContentAPIManager(papiAddress, papiPort, application.applicationScope!!)


        manager.getDownloadUrl(contentRequest, object : Callback<ContentRequestResponse> {

            override fun onResponse(call: Call<ContentRequestResponse>, response: Response<ContentRequestResponse>) {

                if(response.isSuccessful){

                    // Without a callback the response is discarded and body() is never read.
                    if(callback != null) {
                        val attachmentUrl = response.body()!!.launchUrl
                        callback.foundAttachmentDownloadUrl(name, attachmentUrl, response.body()!!)
                    }
                }else{
                    // As with task evidence, failures are logged only.
                    Logger.getInstance().createFlurryLog("CloudContentService", "GetDownloadUrl unSuccessful: " + response.message())


                }

            }

            override fun onFailure(call: Call<ContentRequestResponse>, t: Throwable) {
                Logger.getInstance().createFlurryLog("CloudContentService", "GetDownloadUrl unSuccessful: " + t.message)


            }
        })
    }


}
