/*
 * Downloads a single file from a URL into the app's private files and reports the outcome to the
 * startup controller. downloadedResourcesSha receives the stored file name on success, or null on
 * any failure. The transfer loop works as in DownloadResources: it reads in 4 KB chunks, publishes
 * a percentage only when the length is known, and checks for cancellation before and after each
 * write.
 */
package com.obvotec.agylia.agylia.Util

import android.content.Context
import android.os.AsyncTask
import android.os.PowerManager

import com.obvotec.agylia.agylia.StartUpActivity.StartupController

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadShaFile(context: Context, controller: StartupController) : AsyncTask<String, Int, String>() {

    private val context: Context = context
    private val controller: StartupController = controller
    private var mWakeLock: PowerManager.WakeLock? = null
    internal var filename: String = ""

    /**
     * sUrl[0] is the address and sUrl[1] is the name of the file to create; if either is missing,
     * an error text is returned instead.
     */
    override fun doInBackground(vararg sUrl: String): String? {
        var input: InputStream? = null
        var output: OutputStream? = null
        var connection: HttpURLConnection? = null
        try {
            val url = URL(sUrl[0])
            connection = url.openConnection() as HttpURLConnection
            connection.connect()

            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return ("Server returned HTTP " + connection.responseCode
                        + " " + connection.responseMessage)
            }
            // this will be useful to display download percentage
            // might be -1: server did not report the length
            val fileLength = connection.contentLength

            // download the file
            input = connection.inputStream
            filename = sUrl[1]
            output = context.openFileOutput(sUrl[1], Context.MODE_PRIVATE)

            val data = ByteArray(4096)
            var total: Long = 0
            var count: Int = input.read(data)
            while (count != -1) {
                // allow canceling
                if (isCancelled) {
                    input.close()
                    break
                }
                total += count.toLong()
                // publishing the progress....
                if (fileLength > 0)
                // only if total length is known
                    publishProgress((total * 100 / fileLength).toInt())
                output.write(data, 0, count)

                if(isCancelled) {
                    break
                }

                count = input.read(data)
            }
        } catch (e: Exception) {
            return e.toString()
        } finally {
            try {
                output?.close()
                input?.close()
            } catch (ignored: IOException) {
            }
            connection?.disconnect()
        }
        return null
    }

    override fun onPreExecute() { super.onPreExecute() }

    /**
     * Passes on only the first value, and the base AsyncTask implementation does nothing with it.
     */
    override fun onProgressUpdate(vararg values: Int?) { super.onProgressUpdate(values[0]) }

    override fun onPostExecute(result: String?) {
        // A non-null result holds an error text, so the controller is given null instead of a file
        // name.
        if(result != null){
            controller.downloadedResourcesSha(null)
        }
        else{
            controller.downloadedResourcesSha(filename)
        }
    }

    /**
     * Returns true only when the path exists and is a directory; a regular file at that path gives
     * false.
     */
    fun dirExists(dirPath: String): Boolean {
        var ret = false
        val dir = File(dirPath)
        if (dir.exists() && dir.isDirectory) {
            ret = true
        }
        return ret
    }
}
