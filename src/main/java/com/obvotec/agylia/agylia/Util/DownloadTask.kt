package com.obvotec.agylia.agylia.Util

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads one file of an item (such as a Vimeo rendition) from url into the folder passed to
 * execute, as fileName, and reports progress and the outcome to callback on the main thread.
 * ref names the remote file the url was looked up for.
 */
class DownloadTask(val downloadManager: DownloadManager, val context: Context, val item: CatalogueItem, val fileName: String,
                   val url: String, val ref: String, private val callback: DownloadTaskInterface) : AsyncTask<String, Int, String?>() {

    /**
     * folder[0] is the destination folder. Returns null on success, else an error text.
     */
    override fun doInBackground(vararg folder: String): String? {
        val destFile = File(folder[0], fileName)
        var connection: HttpURLConnection? = null
        try {
            destFile.parentFile?.mkdirs()
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connect()
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.responseCode + " " + connection.responseMessage
            }
            val fileLength = connection.contentLength
            connection.inputStream.use { input ->
                destFile.outputStream().use { output ->
                    val data = ByteArray(4096)
                    var total: Long = 0
                    var count = input.read(data)
                    while (count != -1) {
                        if (isCancelled) return "cancelled"
                        output.write(data, 0, count)
                        total += count
                        if (fileLength > 0) publishProgress((total * 100 / fileLength).toInt())
                        count = input.read(data)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("DownloadTask", "Error downloading $url", e)
            destFile.delete()
            return e.toString()
        } finally {
            connection?.disconnect()
        }
        return null
    }

    override fun onProgressUpdate(vararg progress: Int?) {
        callback.downloadProgress(progress[0]!!)
    }

    override fun onPostExecute(result: String?) {
        if (result == null) callback.downloadFinished() else callback.downloadFail()
    }

    override fun onCancelled() {
        callback.downloadFail()
    }
}
