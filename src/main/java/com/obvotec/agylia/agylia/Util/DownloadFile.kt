/*
 * Streams an HTTP resource into a file in the app's private storage on a background thread.
 * execute takes the URL first and the output file name second. doInBackground returns null on
 * success or an error text, and onPostExecute ignores that result.
 */
package com.obvotec.agylia.agylia.Util

import android.content.Context
import android.os.AsyncTask
import android.os.PowerManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadFile(val context: Context, downloadItemTask: DownloadItemTask) : AsyncTask<String, Int, String>() {
  internal var filename = ""
  internal var destination = ""

  private var mWakeLock: PowerManager.WakeLock? = null

  override fun doInBackground(vararg sUrl: String): String? {
    var input: InputStream? = null
    var output: FileOutputStream? = null
    var connection: HttpURLConnection? = null
    try {
      val url = URL(sUrl[0])
      connection = url.openConnection() as HttpURLConnection
      connection!!.connect()

      // expect HTTP 200 OK, so we don't mistakenly save error report
      // instead of the file
      if (connection!!.responseCode != HttpURLConnection.HTTP_OK) {
        return "Server returned HTTP " + connection!!.responseCode +
            " " + connection!!.responseMessage
      }

      // this will be useful to display download percentage
      // might be -1: server did not report the length
      val fileLength = connection!!.contentLength

      // download the file
      input = connection!!.inputStream
      filename = "video.mp4"
      // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
      output = context.openFileOutput(sUrl[1], Context.MODE_PRIVATE)

      val data = ByteArray(4096)
      var total: Long = 0
      var count: Int
      count = input!!.read(data)
      while (count != -1) {
        // allow canceling
        if (isCancelled) {
          // Cancellation is checked both before and after each write. The finally block closes the
          // streams again and ignores any IOException.
          input.close()
          break
        }
        total += count
        // publishing the progress....
        if (fileLength > 0)
        // only if total length is known
          publishProgress((total * 100 / fileLength).toInt())
        output.write(data, 0, count)
        if (isCancelled) break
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

  override fun onPreExecute() {
    super.onPreExecute()

  }

  override fun onProgressUpdate(vararg values: Int?) {
    super.onProgressUpdate(values[0])
  }

  override fun onPostExecute(result: String?) {}

  /**
   * Returns true only when the path exists and is a directory, so a plain file gives false.
   */
  fun dirExists(dirPath: String): Boolean {
    val dir = File(dirPath)
    return dir.exists() && dir.isDirectory
  }
}
