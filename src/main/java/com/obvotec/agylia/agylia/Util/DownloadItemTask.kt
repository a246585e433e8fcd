/*
 * Downloads one catalogue item's file on a background thread, reports percentage progress to a
 * DownloadManager, and unzips the file into the item's download folder when the URL or path
 * mentions ".zip". For Vimeo items it then rewrites the item's manifest.json so its source points
 * at a local video.mp4, looks the video up through the Vimeo API with a bearer token, and hands
 * the smallest file to a separate DownloadTask, passing itself as the DownloadTaskInterface.
 * AsyncTask fixes the order: onPreExecute takes a wake lock, doInBackground streams the file, and
 * onProgressUpdate and onPostExecute run on the UI thread. Each outcome ends in a DownloadManager
 * call that completes or stops the item.
 */
package com.obvotec.agylia.agylia.Util

import android.content.Context
import android.os.AsyncTask
import android.os.PowerManager
import android.util.Log
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Vimeo
import com.obvotec.agylia.agylia.services.vimeoService.VimeoAPIManager
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap

/**
 * Enables the Download of all the Item's files
 *
 * @param app: Reference to Application [AgyliaApplication]
 * @param context: Reference to Application's Context
 */
class DownloadItemTask (var app: AgyliaApplication, var context : Context?, val catalogueItem: CatalogueItem, private val downloadManager: DownloadManager, var isVimeo:Boolean = false) : AsyncTask<String, Int, String?>(), DownloadTaskInterface {

    private var downloadState: DownloadState = DownloadState.QUEUED
    /**
     * Shared between doInBackground and onCancelled, which disconnects it and deletes the partial
     * file.
     */
    internal var connection: HttpURLConnection? = null
    private var itemToDownload: String = ""
    private var itemUrl: String = ""
    private var needsUnzip : Boolean = false
    private val itemId : String = catalogueItem.id
    /**
     * Computed once at construction, so context must be non-null here or construction throws.
     */
    private var downloadFolder : String = catalogueItem.getDownloadFolder(context!!)
    /**
     * Expects sUrl[0] to be the source URL and sUrl[1] the destination file path. Returns null on
     * success or cancellation, or an error text that onPostExecute treats as failure.
     */
    protected override fun doInBackground(vararg sUrl: String): String? {
        downloadState = DownloadState.DOWNLOADING

        var input: InputStream? = null
        var output: FileOutputStream? = null

        itemUrl = sUrl[0]
        itemToDownload = sUrl[1]
        needsUnzip = (sUrl[0].contains(".zip"))

        val destFile = File(itemToDownload)
        // mkdirs also creates the destination itself as an empty directory, and delete then
        // removes that leaf. This leaves the parent folders in place and frees the path for
        // FileOutputStream, and it also deletes an older file already at that path.
        destFile.mkdirs()
        if (destFile.exists()){
            destFile.delete()
        }
        try {
            val url = URL(itemUrl)
            connection = url.openConnection() as HttpURLConnection
            connection!!.connect()

            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (connection!!.responseCode != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection!!.responseCode + " " + connection!!.responseMessage
            }

            // this will be useful to display download percentage might be -1: server did not report the length
            val fileLength = connection!!.contentLength

            // download the file
            input = connection!!.inputStream
            output = FileOutputStream(destFile)

            // Streams in 4096-byte chunks, checking for cancellation before and after each write.
            val data = ByteArray(4096)
            var total: Long = 0
            var count = input!!.read(data)
            while (count != -1) {
                // cancelled before writing this chunk: stop without unzipping
                if (isCancelled) {
                    input.close()
                    return null
                }
                total += count.toLong()
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    // Long arithmetic avoids overflow on large files: 2048 bytes of 8192 gives 25.
                    publishProgress((total * 100 / fileLength).toInt())
                output!!.write(data, 0, count)
                if (isCancelled) {
                    break
                }
                count = input.read(data)
            }
        } catch (e: Exception) {
            // Any failure becomes the returned text, which routes onPostExecute to downloadFail.
            Log.e(TAG, "Error extracting ZIP", e)
            return e.toString()
        } finally {
            try {
                if (output != null)
                    output.close()
                if (input != null)
                    input.close()
            } catch (ignored: IOException) {
            }

            // Runs on every path, including the early return for a non-200 response.
            if (connection != null)
                connection!!.disconnect()
        }
        // Unzip errors are only printed, so the result stays null and the download still counts as
        // successful.
        if (needsUnzip || destFile.path.contains(".zip")) {
            try {
                unzip(itemToDownload, downloadFolder)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        return null
    }

    private var mWakeLock: PowerManager.WakeLock? = null
    /**
     * Starts at -1 so the first progress value is always forwarded.
     */
    private var lastStatus = -1
    override fun onPreExecute() {
        super.onPreExecute()
        // take CPU lock to prevent CPU from going off
        val pm = context!!.getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running while the screen is off. It is released in
        // onPostExecute or onCancelled.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, javaClass.name)
        mWakeLock!!.acquire()

    }
    override fun onProgressUpdate(vararg progress: Int?) {
        super.onProgressUpdate(*progress)
        // Progress posted before the task was stopped must not mark its item as downloading again.
        if (isCancelled) return

        var uprogress = progress[0]!!
        if (needsUnzip){
            // Reserves the last tenth for unzipping: a raw 50 becomes 45 and 100 becomes 90, and
            // onPostExecute later posts 100.
            uprogress = (uprogress * 0.90f).toInt()

        }
        // Forwards only changed values, so repeated chunks at the same percentage post one update.
        if (lastStatus != uprogress) {
            downloadManager.updateDownloadProgress(catalogueItem, DownloadState.DOWNLOADING, uprogress)
            lastStatus = uprogress
        }
    }


    override fun onPostExecute(result: String?) {
        // onPostExecute only follows onPreExecute, so the lock is set here.
        mWakeLock!!.release()
        if (result != null)
            downloadFail()
        else {
            // Vimeo items do not complete here. Completion waits for the second download, which
            // reports back through downloadFinished or downloadFail.
            if (isVimeo) fetchVimeoURL()
            else {
                downloadManager.updateDownloadProgress(catalogueItem, DownloadState.DOWNLOADED, 100) // Increase Progress
                downloadManager.completeDownloadTask(this)
            }
        }


    }

    fun fetchVimeoURL(){

        // Plain concatenation adds no separator, so downloadFolder must already end with one. This
        // call also sets vimeoRef.
        changeManifest(downloadFolder + "manifest.json")
        // Restarts the progress shown for the item at 0 for the video stage.
        downloadManager.updateDownloadProgress(catalogueItem, DownloadState.DOWNLOADING, 0)
        val vimeoRequest: VimeoAPIManager<Vimeo>
        val headers = HashMap<String, String>()
        headers["Authorization"] = "bearer " + app.applicationScope!!.vimeoToken

        vimeoRequest = VimeoAPIManager("https://api.vimeo.com/videos/" + vimeoRef, Vimeo::class.java, headers, Response.Listener<Vimeo> { vimeoResponse ->
            // smallest file first
            vimeoResponse.file!!.sortBy { it.getsize() }
            // Inside this lambda, this is the enclosing DownloadItemTask, so the video task
            // reports to downloadFinished and downloadFail below.
            val downloadTask = DownloadTask(downloadManager,context!!, catalogueItem, "video.mp4",vimeoResponse.file!![0].link.toString(),"",this)
            downloadTask.execute(catalogueItem.getDownloadFolder(context!!))

        }, Response.ErrorListener {
            downloadFail()
        })

        // Builds a new Volley request queue on each call.
        val queue = Volley.newRequestQueue(context)
        queue.add(vimeoRequest)
    }

    /**
     * Runs instead of onPostExecute after cancellation. The partial file is deleted only if a
     * connection was opened.
     */
    override fun onCancelled() {
        super.onCancelled()
        // Releases the wake lock taken in onPreExecute, if the task got that far.
        mWakeLock?.release()
        if (connection != null) {
            connection!!.disconnect()
            var file = File(itemToDownload)
            if (file.exists())
                file.delete()
        }
    }

    /**
     * The Vimeo video id taken from the manifest. It stays empty until editManifest runs.
     */
    private var vimeoRef: String = ""



    @Throws(IOException::class)
    private fun unzip(zipFile: String, targetDirectory: String) {
        // Extraction errors are logged and swallowed, and the finally block logs completion in
        // every case.
        try {
            UnzipUtil.unzip(zipFile, targetDirectory)
        } catch (e: Exception) {
            Log.e(TAG, "unzip: Error extracting item", e)
        } finally {
            Log.i(TAG, "unzip: Unzip completed")
        }
    }

    /**
     * A missing, unreadable or malformed manifest is ignored, which leaves vimeoRef empty.
     */
    fun changeManifest(path: String){
        val  gson  = Gson()

        try
        {
            val file = File(path)
            val fis = FileInputStream(file)
            val jsonString = StringBuilder()
            val isr = InputStreamReader(fis)
            val br = BufferedReader(isr)
            var line = br.readLine()
            while (line != null) {
                jsonString.append(line)
                line = br.readLine()
            }
            fis.close()
            // collection of json data from the file
            val jsonResult = jsonString.toString()
            // Malformed JSON throws here and is absorbed by the catch below.
            jsonToMap(path,jsonResult)

        }
        catch (e:Exception){
        }

    }

    /**
     * Copies top-level keys into a map that is only printed, then edits the manifest in place.
     */
    fun jsonToMap(path: String?,manifest: String?){

        var map  = java.util.HashMap<String,String>()

        var jsonObject: JSONObject = JSONObject(manifest)

        var keys : Iterator<*>
        keys = jsonObject.keys()

        while(keys.hasNext()){
            val key:String = keys.next() as String
            // getString turns nested objects into their JSON text.
            val value:String = jsonObject.getString(key)
            map[key] = value
        }

        println("json : "+jsonObject)
        println("map : "+map)
        editManifest(path, jsonObject)
    }

    @Throws(JSONException::class)
    fun editManifest(path: String?,jObject: JSONObject){

        // Needs a "source" object with a "url"; otherwise this throws, and changeManifest absorbs
        // it.
        val source = jObject.get("source") as JSONObject

        vimeoRef = source.get("url").toString().replace("https://player.vimeo.com/video/", "")

        // Points the manifest's source at the local video.mp4 that DownloadTask will save in the
        // same folder.
        source.put("hint", "HTML5")
        source.put("url", "video.mp4")
        val destinationPath =  path!!.replace("/manifest.json","/video.mp4")
        val manifestJson = jObject.toString()

        // Overwrites the manifest it was read from.
        createAndSaveFile(path,manifestJson)

    }


    fun createAndSaveFile(path: String, json: String?) {
        try {
            // FileWriter truncates the existing file; write errors are only printed.
            val writer = FileWriter(path)
            writer.write(json)
            writer.flush();
            writer.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "DownloadItemTask"
    }

    /* DownloadInterface Methods */
    override fun downloadFinished() {
        //Increase Progress
        downloadManager.updateDownloadProgress(catalogueItem, DownloadState.DOWNLOADED, 100)
        downloadManager.completeDownloadTask(this)
    }
    override fun downloadFail() {
        // Resets the item to DEFAULT and ends this download, so the queue moves on.
        downloadManager.updateDownloadProgress(catalogueItem, DownloadState.DEFAULT, 0)
        downloadManager.stopDownload(catalogueItem)
    }
    override fun downloadProgress(progress: Int) {

    }
}
