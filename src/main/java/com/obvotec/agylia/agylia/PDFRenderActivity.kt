/*
 * Downloads a learner's certificate as a PDF, renders its first page into a bitmap, shows it, and
 * lets the user share that bitmap as a PNG. onCreate reads the user and certificate ids from the
 * intent and creates the Job. Each onResume launches a main-thread coroutine that fetches the
 * body, writes it to test.pdf in internal storage, then renders page 0 into mBitmap. The share
 * menu item reads mBitmap and does nothing while it is null. onDestroy cancels the Job, which also
 * cancels any pending download.
 */
package com.obvotec.agylia.agylia

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint

import android.content.Intent

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.await

class PDFRenderActivity : AppCompatActivity(), CoroutineScope {
    private lateinit var userId: String
    private lateinit var mJob: Job
    private var certId:Int = 0
    var mBitmap: Bitmap? = null
    private lateinit var error: View

    /**
     * Adding mJob to Dispatchers.Main makes every launch here run on the UI thread and be
     * cancelled together with mJob, so mJob must be set in onCreate before onResume launches
     * anything.
     */
    override val coroutineContext: CoroutineContext
        get() = mJob + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pdf_layout)

        // A missing UID extra throws here, while a missing CERTID gives 0 because Bundle.getInt
        // defaults to 0.
        userId = this.intent.extras?.getString("UID")!!
        certId = this.intent.extras?.getInt("CERTID")!!

        mJob = Job()
        error = findViewById(R.id.error_txt)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so coming back to the activity downloads and renders again
        // and overwrites test.pdf.
        launch {
            try {
                val app = (application as AgyliaApplication)
                val endpoint = PAPIEndpoint(app)
                val body = endpoint.getLearnerCertificate(userId, certId.toString())?.await()
                if (body != null) {
                    body.byteStream()?.let {
                        saveToFile(it, "test.pdf") }
                }
                // If the body was null, nothing was written and whatever test.pdf already exists
                // is opened; if none exists, open throws and the catch shows the error view.
                val file =
                    File(filesDir.path + "/test.pdf")
                val descriptor = ParcelFileDescriptor.open(
                    file,
                    ParcelFileDescriptor.MODE_READ_ONLY
                )
                val renderer =
                        PdfRenderer(descriptor)
                renderer.pageCount
                val page = renderer
                    .openPage(0)
                val width = page.width
                val height = page.height
                // PdfRenderer reports page size in points, so the bitmap has one pixel per point;
                // an A4 page of 595 by 842 points gives a 595 by 842 bitmap.
                mBitmap = Bitmap.createBitmap(
                    width, height,
                    Bitmap.Config.ARGB_8888
                )
                page.render(
                    mBitmap!!, null, null,
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                )
                // The page is closed before the renderer, and the descriptor last, since a
                // renderer allows only one open page at a time.
                page.close()
                renderer.close()
                descriptor.close()
                val image = findViewById<ImageView>(R.id.pdf_image)
                image.setImageBitmap(mBitmap)
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            } catch (e:Exception) {
                Log.d("PDF", "ERROR")
                error.visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            }
        }
    }

    /**
     * Both streams are closed by use, and the result is the number of bytes copied; the target
     * file is overwritten each time.
     */
    private fun saveToFile(input: InputStream, file: String): Long {
        return input.use { i -> File(filesDir.path + "/" + file).outputStream().use {o ->
            i.copyTo(o)
        } }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.getItemId()
        if (id == android.R.id.home) {
            this.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        mJob.cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // inflate menu
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.pdf_menu, menu)

        //delegate listeners to callbacks
        menu.findItem(R.id.share_action).setOnMenuItemClickListener {
            mBitmap?.let { shareImage(it) }
            true
        }


        // Return true to display menu
        return true
    }

    /**
     * Saves the bitmap to images/image.png under the cache directory, then offers it to other apps
     * through a FileProvider content URI.
     */
    private fun shareImage(bitmap : Bitmap){
        try {
            val file = File(this.cacheDir, "images")
            file.mkdirs()
            val fOut = FileOutputStream("$file/image.png")
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)
            fOut.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val file  = File(this.cacheDir, "images")
        val newFile = File(file, "image.png")
        val contentUri = FileProvider.getUriForFile(this, "${applicationContext.packageName}.fileprovider", newFile)
        if (contentUri != null) {
            val shareIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION // temp permission for receiving app to read this file
                setDataAndType(contentUri, contentResolver.getType(contentUri))
                putExtra(Intent.EXTRA_STREAM, contentUri)
                // Assigning type clears the data set above, so receivers get the file only through
                // EXTRA_STREAM, typed as image/png.
                type = "image/png"
            }
            startActivity(Intent.createChooser(shareIntent, "Choose an app"))
        }
    }
}
