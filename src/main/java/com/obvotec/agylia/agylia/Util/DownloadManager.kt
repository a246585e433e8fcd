/*
 * Queues catalogue items for download and runs them one at a time. addDownloadTask skips duplicate
 * item ids and places a DownloadItemTask at the head or tail of downloadTasks. startNextDownload
 * takes the head, asks CloudContentService for its package address, then executes the task with
 * that address and the item's download location. The head task stays in the list while it runs;
 * completeDownloadTask records an ItemDownload, removes the task and starts the next one. Each
 * state change is committed to the item's Realm and followed by a local broadcast carrying the id
 * and progress.
 */
package com.obvotec.agylia.agylia.Util

import android.content.Intent
import android.os.AsyncTask
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Download.ItemDownload
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentService
import com.obvotec.agylia.agylia.services.CloudContent.ContentRequestResponse

import java.util.Vector

class DownloadManager(application: AgyliaApplication){
    companion object {
        /**
         * Action of the broadcast sent by updateDownloadProgress; receivers get only the "id" and
         * "progress" extras and read the state from the item itself.
         */
        val itemStatusIntentAction = "com.agylia.action.ITEM_STATUS_UPDATE"
        val TAG = "DownloadManager"
    }
    /**
     * Number of started tasks not yet removed; startNextDownload starts a task only while this is
     * 0, so every removal path must keep it in step.
     */
    private var currentCount = 0
    private val application: AgyliaApplication = application
    private val maxSize = 2
    private val cloudContentService = CloudContentService(application)

    /**
     * Shared queue, locked in addDownloadTask and stopDownload; index 0 holds the task that is
     * running or will run next.
     */
    val downloadTasks = Vector<DownloadItemTask>()

    fun addDownloadTask(item: CatalogueItem, prioritise: Boolean ){
        if(!item.canDownload()){
            Log.w(TAG, "addDownloadTask: attempt to download item ${item.name} with ID: ${item.id} of type ${item.type}")
            return
        }

        synchronized(downloadTasks){
            for(task in downloadTasks){
                // A repeat request for an item already queued or running is ignored, and that item
                // keeps its place and priority.
                if(task.catalogueItem.id == item.id){ return}
            }

            var useVideoStream = false

            if(item.type == "file"){
                // Only videos whose original filename lacks ".mp4" stream: "talk.mov" gives true,
                // "talk.mp4" gives false.
                useVideoStream = item.friendlyType == "Video" && !item.originalFilename.contains(".mp4")
            }

            val task = DownloadItemTask(application,application.applicationContext, item, this, useVideoStream)

            // A prioritised item goes to the head, so it runs as soon as no other download is
            // counted as running.
            if(prioritise) downloadTasks.add(0, task)
            else downloadTasks.add(task)
            updateDownloadProgress(item, DownloadState.QUEUED, 0)

            Log.i(TAG, "addDownloadTask: queued item ${item.name} with ID: ${item.id} for download")
        }

        // Called outside the lock; it starts this task only if nothing else is running.
        startNextDownload()
    }

    fun stopDownload(item: CatalogueItem){
        synchronized(downloadTasks){
            // Iterates over a copy, because removeDownload removes entries from downloadTasks
            // during the loop.
            for(task in downloadTasks.toList()){
                if(task.catalogueItem.id == item.id){removeDownload(task)}
            }
        }
        // The state is reset even when no task matched, so the item always leaves the queued or
        // downloading state.
        item.realm.beginTransaction()
        item.downloadState = DownloadState.DEFAULT.toString()
        item.realm.commitTransaction()
        startNextDownload()
    }

    fun CancelAllDownloads(){
        for(task in downloadTasks)
        {
            task.cancel(true)
        }
        downloadTasks.clear()
        currentCount = 0
    }

    fun completeDownloadTask(downloadTask: DownloadItemTask){
        // A task that was stopped is no longer in the list, so it records nothing.
        if(downloadTasks.contains(downloadTask)) {
            val download = ItemDownload()
            download.itemId = downloadTask.catalogueItem.id
            // The content version is stored with the id, so the record shows which version was
            // downloaded.
            download.contentVersion = downloadTask.catalogueItem.contentVersion

            application.realmDB.storeItemDownload(download)
            downloadTask.cancel(true)
            removeDownloadTask(downloadTask)
            startNextDownload()
        }
    }

    fun removeDownloadTask(downloadItemTask: DownloadItemTask){
        downloadItemTask.cancel(true)

        downloadTasks.remove(downloadItemTask)
        // Decrements without checking the state, because the task passed here is the one that was
        // started.
        currentCount--
    }

    fun removeDownload(downloadItemTask: DownloadItemTask){
        downloadItemTask.cancel(true)

        downloadTasks.remove(downloadItemTask)
        // a task still QUEUED was never started, so never counted
        if (downloadItemTask.catalogueItem.downloadState != DownloadState.QUEUED.toString()) currentCount--
    }

    private fun startNextDownload(){
        // Limits running downloads to one: with currentCount 0 and three queued tasks, only
        // downloadTasks[0] is started.
        if(currentCount < 1 && downloadTasks.size > 0){
            currentCount++
            val queuedTask = downloadTasks[0]
            // A head task that has already been executed is not started a second time.
            if (queuedTask.status != AsyncTask.Status.PENDING){ return }
            val catalogueItem = queuedTask.catalogueItem
            updateDownloadProgress(catalogueItem, DownloadState.PROCESSING, 0)

            cloudContentService.fetchItemDownloadUrls(catalogueItem, object: CloudContentCallback {
                override fun foundAttachmentDownloadUrl(name: String, url: String, requestResponse: ContentRequestResponse) {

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
                    // stopDownload cancelled and removed it while its address was fetched
                    if (queuedTask.isCancelled) return startNextDownload()
                    updateDownloadProgress(item, DownloadState.DOWNLOADING, 0)
                    // The first argument is the package address and the second is where the file
                    // is saved.
                    queuedTask.execute(requestResponse.getPackageUrl(item), item.getDownloadLocation(application.applicationContext))
                }

                // The address request failed: the item goes back, and the queue moves on.
                override fun downloadStopped() {
                    if (queuedTask.isCancelled) return startNextDownload()
                    // removeDownload also decrements currentCount here, because this task is
                    // PROCESSING, not QUEUED.
                    removeDownload(queuedTask)
                    updateDownloadProgress(catalogueItem, DownloadState.DEFAULT, 0)
                    startNextDownload()
                }

                override fun publishProgress(progress: Int) { }

            }, true)
        }
    }

    fun updateDownloadProgress(item: CatalogueItem, downloadState: DownloadState, progress: Int) {
        Log.i(TAG, "onProgressUpdate: Sending progress update for content ${item.name} ID: ${item.id} progress: ${progress}")
        val intent = Intent()
        intent.action = itemStatusIntentAction
        intent.putExtra("id", item.id)
        intent.putExtra("progress", progress)

        // The new state is committed to the item's Realm before the broadcast is sent.
        item.realm.beginTransaction()
        item.downloadState = downloadState.toString()
        item.realm.commitTransaction()

        LocalBroadcastManager
            .getInstance(application.applicationContext)
            .sendBroadcast(intent)
    }
}
