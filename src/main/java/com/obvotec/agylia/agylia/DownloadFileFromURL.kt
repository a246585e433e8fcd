/*
 * An AsyncTask that downloads the first URL it is given into a file of the given name in the
 * activity's internal files directory. The request sends the supplied cookie and an empty
 * User-Agent. The copy runs in 1 KB chunks and publishes percent progress after each one. The
 * result is null when the file was written and the exception text otherwise. The progress and
 * completion callbacks have empty bodies, so nothing is shown to the user.
 */
package com.obvotec.agylia.agylia

import android.os.AsyncTask
import android.util.Log

import com.obvotec.agylia.agylia.Tincan.TincanContentActivity

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.net.URLConnection

class DownloadFileFromURL(var tincanContentActivity: TincanContentActivity, var cookie : String, var filename : String) : AsyncTask<String, String, String>() {
    var url : URL? = null
    override fun onPreExecute() {
        super.onPreExecute()

    }

    override fun doInBackground(vararg urls: String): String? {
        var count: Int
        try {
            url = URL(urls[0])
            val connection: URLConnection = url!!.openConnection()
            connection.setRequestProperty("cookie", cookie)

            connection.setRequestProperty("User-Agent", "")


            connection.connect()

            // getting file length
            val lengthOfFile = connection.contentLength

          val input = BufferedInputStream(connection.inputStream, 8192)


            // Creates the file or overwrites an existing one of the same name.
            val output = FileOutputStream (File(tincanContentActivity.filesDir, filename))

            val data = ByteArray(1024)

            var total: Long = 0

            while (input.read(data).also { count = it } != -1) {
                total += count.toLong()

                // The percentage is computed in Long before narrowing: 512 of 2048 bytes gives 25.
                publishProgress("" + (total * 100 / lengthOfFile).toInt())

                output.write(data, 0, count)
            }


            output.flush()


            output.close()
            input.close()

        } catch (e: Exception) {
            // Any failure stops the copy at that point; it is logged and returned as the result.
            Log.e("Error: ", e.toString())
            return e.toString()
        }

        // Null means the file was saved.
        return null
    }

    override fun onProgressUpdate(vararg progress: String) {

    }

    override fun onPostExecute(result: String?) {

    }
}
