/*
 * Displays how much storage downloaded content uses, as a total and a documents share. onCreate
 * draws a circular border, then walks the content folder with traverse, which adds to totalSize
 * and documentsSize. Both totals are read only after the walk returns. getMimeType decides which
 * files count as documents, and humanReadableByteCount formats both figures.
 */
package com.obvotec.agylia.agylia.ManageStorage

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import android.widget.RelativeLayout
import android.widget.TextView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.DifferentColorCircularBorder
import com.obvotec.agylia.agylia.R
import java.io.File

class ManageStorageActivity : BaseActivity(){

    internal lateinit var storageUsed: TextView
    internal lateinit var documentsUsed: TextView
    /**
     * Both totals only grow as traverse runs and are never reset, so they describe one walk made
     * from onCreate.
     */
    internal var totalSize: Int = 0
    internal var documentsSize : Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.storage_management_layout)
        val interior: RelativeLayout? = findViewById(R.id.interior)
        val border = DifferentColorCircularBorder(interior!!)
        border.addBorderPortion(applicationContext, Color.BLUE, 0, 360)
        border.addBorderPortion(applicationContext,-0xedcbaa,0,0)
        storageUsed = findViewById(R.id.storage_used_txt)
        documentsUsed = findViewById(R.id.documents_storage_txt)
        // Downloads live under filesDir/content/ (CatalogueItem.getDownloadFolder). If this folder
        // does not exist, traverse does nothing and both totals stay 0.
        traverse(File(filesDir, "content"))
        storageUsed.text = "Storage used: " + humanReadableByteCount(totalSize.toLong(), false)
        documentsUsed.text = humanReadableByteCount(documentsSize.toLong(), false)
    }

    fun traverse(dir: File) {
        if (dir.exists()) {
            // listFiles returns null on an I/O error or when dir is not a directory, and the walk
            // then skips this folder.
            val files = dir.listFiles() ?: return
            val len = files.size
            for (i in 0 until len) {
                val file = files[i]
                if (file.isDirectory) {
                    traverse(file)
                } else {
                    totalSize += file.length().toInt()
                    val type = getMimeType(file)
                    // A file whose extension maps to no MIME type counts toward the total only.
                    // Any type containing text or pdf, for example text/plain or application/pdf,
                    // also counts as a document.
                    type?.apply {
                        if(contains("text"))
                        {
                            documentsSize += file.length().toInt()
                        }
                        else if(contains("pdf"))
                        {
                            documentsSize += file.length().toInt()
                        }
                    }
                }
            }
        }
    }

    fun getMimeType(file: File): String?{
        val uri = Uri.fromFile(file)
        val mimeType: String?
        if(uri.getScheme() == "content") {
            val cr = getContentResolver()
            mimeType = cr.getType(uri)
        }
        else
        {
            // The extension is taken from the URI string and lowercased before lookup, so
            // report.PDF resolves like report.pdf.
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase())
        }
        return mimeType
    }
    companion object {
        fun humanReadableByteCount(bytes: Long, si: Boolean): String {
            val unit = if (si) 1000 else 1024
            if (bytes < unit) return "$bytes B"
            // exp is the largest power of unit not above bytes. For example, 1536 bytes with si
            // false gives exp 1, prefix Ki and 1.5 KiB, while 512 bytes already returned as 512 B.
            val exp = (Math.log(bytes.toDouble()) / Math.log(unit.toDouble())).toInt()
            val pre = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + if (si) "" else "i"
            return String.format("%.1f %sB", bytes / Math.pow(unit.toDouble(), exp.toDouble()), pre)
        }
    }
}
