/*
 * Shows a PDF with a back arrow in the action bar. The document comes from the intent: a "BYTES"
 * byte array if one is present, otherwise the "FILE" path. An optional "TITLE" extra sets the
 * screen title.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obvotec.agylia.agylia.R
import com.github.barteksc.pdfviewer.PDFView
import java.io.File

class PDFViewer : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView; the activity's theme must provide an action bar or the
        // non-null assertion throws.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        setContentView(R.layout.pdf_viewer_activity)
        val pdfView = findViewById<PDFView>(R.id.pdfView)
        val title = intent.getStringExtra("TITLE")
        if (title != null) {
            setTitle(title)
        };
        val file = intent.getStringExtra("FILE");
        // BYTES wins when both extras are set; FILE is read only when BYTES is absent.
        if (intent.hasExtra("BYTES")) {
            val bytes = intent.getByteArrayExtra("BYTES")
            pdfView.fromBytes(bytes).onLoad(fun(_: Int) {}).load()
        }
        else{
            pdfView.fromFile(File(file)).load()
        }
    }
    /**
     * Makes the up arrow act as Back; returning true marks the navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    fun loadPdf(){
    }
}
