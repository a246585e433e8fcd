package com.obvotec.agylia.agylia.Tincan

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.PDFViewer
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.RealmDB
import com.obvotec.agylia.agylia.Tincan.Manifest.CourseManifest
import com.obvotec.agylia.agylia.Tincan.Manifest.ScormManifest
import com.obvotec.agylia.agylia.Tincan.Manifest.TincanManifest
import com.obvotec.agylia.agylia.Util.UnzipUtil

import java.io.File
import java.io.IOException
import java.util.Date
import java.util.Timer
import kotlin.concurrent.schedule

class TincanContentActivity : BaseActivity()  {

    lateinit internal var webView: WebView
    internal var item: CatalogueItem? = null
    internal lateinit var server: AppWebServer
    /**
     * Set to this in onCreate and used only to reach agyliaApplication through the BaseActivity
     * cast when building the JavaScript bridge.
     */
    var act: TincanContentActivity? = null
    var downloadId:Long = 0
    /**
     * Filled only when LAUNCH_MODE is "online"; startUpServer loads it for items that are not
     * downloaded.
     */
    private var startUrl = ""
    var downloadFileName:String = ""



    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.tincan_activity)

        webView = findViewById(R.id.browser_webview)

        val actionBar = supportActionBar!!

        actionBar.setTitle(R.string.consul_name)
        supportActionBar!!.hide()
            this.act = this

            val itemid = intent.getStringExtra("ITEMID")
            val launchMode = intent.getStringExtra("LAUNCH_MODE")


            val db = RealmDB(this)
            // itemid!! throws if the launching Intent lacks ITEMID; the bridge, the title and
            // startUpServer all unwrap item with !!, so it must be found here.
            item = db.getBaseCatalogueItemViaKey(itemid!!)


            if (launchMode == "online") {
                startUrl = intent.getStringExtra("STARTURL")!!
            }


            val webSettings = webView.settings
            webSettings.javaScriptEnabled = true
            webSettings.domStorageEnabled = true
            webSettings.databaseEnabled = true
            webSettings.saveFormData = false

            webSettings.useWideViewPort = true
            webSettings.loadWithOverviewMode = true
            webSettings.builtInZoomControls = true
            webSettings.displayZoomControls = false
            webSettings.allowFileAccess = true
            webSettings.setAppCachePath(applicationContext.cacheDir.absolutePath)
            webSettings.allowUniversalAccessFromFileURLs = false
        webView.getSettings().setDomStorageEnabled(true);
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        // Exposes WebAppInterface to page scripts as the global "Android"; the injected script()
        // calls Android.endContent on it.
        webView.addJavascriptInterface(
            WebAppInterface(
                (act as BaseActivity).agyliaApplication,
                this,
                this.item!!
            ), "Android"
        )

        // Remote WebView inspection is turned on only for debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.webViewClient = (object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?){
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Loading about:blank in onDestroy still finishes a page, so this guard keeps
                // scripts from being injected into a destroyed screen.
                if (isDestroyed) {
                    return
                }

                webView.run {
                    evaluateJavascript(
                        "window.close = () => { window.location = 'app://close'; }",
                        null
                    )
                    evaluateJavascript(script(), null)
                }


            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("mailto:")) {
                    startActivity(
                        Intent(
                            Intent.ACTION_SENDTO,
                            Uri.parse(url)
                        )
                    )
                    return true
                } else if (url.startsWith("tel:")) {
                    startActivity(
                        Intent(
                            Intent.ACTION_DIAL,
                            Uri.parse(url)
                        )
                    )
                    return true
                }
                else if (url.startsWith("app://close")) {
                    onBackPressed()

                }
                else if(!url.contains(".cmbackbone.net")) {
                    view.context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url)
                        )
                    )
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
             }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {

                    if ("${request?.url}".startsWith("mailto:")) {
                        startActivity(Intent(Intent.ACTION_SENDTO, request?.url))
                        return true
                    } else if ("${request?.url}".startsWith("tel:")) {
                        startActivity(
                            Intent(Intent.ACTION_DIAL, request?.url)
                        )
                        return true
                    }
                    else if ("${request?.url}".startsWith("app://close")) {
                        onBackPressed()
                    }


                    return super.shouldOverrideUrlLoading(view, request)
                }


        })

            actionBar.title = this.item!!.name
            webView.webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView, title: String) {
                    super.onReceivedTitle(view, title)
                    if (isDestroyed) {
                        return
                    }

                    // Keeps the item's name as the title instead of the page's own title.
                    actionBar.title = item!!.name
                }
            }


        getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        getSupportActionBar()!!.setDisplayShowHomeEnabled(true)


        startUpServer()

    }

    fun openDownload() {

        val intent  = Intent(this,PDFViewer::class.java)


        // Example: downloadFileName "report.pdf" gives <external storage>/Download/report.pdf.
        val pdfFile = Environment.getExternalStorageDirectory().absolutePath + "/Download/" +downloadFileName

        val f = File(pdfFile)

        if(f.exists()){

            // The file's path is handed to PDFViewer as the "FILE" extra, which stays small for any file.
            intent.putExtra("FILE", f.absolutePath)
            startActivity(intent)
            Toast.makeText(this, "Download Completed", Toast.LENGTH_SHORT).show()
        }else{
            Toast.makeText(this, "File failed to download or open Failed or filed ", Toast.LENGTH_SHORT).show()
        }

    }


    /**
     * Chooses the server's root folders and the launch URL from the item's download state and
     * type, then loads that URL; it needs webView and item already set by onCreate.
     */
    private fun startUpServer(){
        val outDir = this.filesDir.absolutePath + "/bridge/"
        var contentPath: String? = null

        val outDirectory = File(outDir)
        val config = agyliaApplication.signInResponse.lrsConfig
        // The port is fixed: a server that a closed screen has yet to stop gives it up now.
        running?.stop()

        // Downloaded items are served from their download folder with the bridge folder as a
        // second root; online items get a server built with null folders, while the page itself
        // comes from startUrl.
        val downloaded = item!!.isDownloaded(baseContext)
        if (downloaded) {



            server = AppWebServer(
                this,
                hostname,
                port,
                File(item!!.getDownloadFolder(this)),
                outDirectory
            )

            try {
                Log.d("SERVER", server.listeningPort.toString())
                // An IOException here, such as the port still being held, is only logged, and the
                // launch URL is loaded anyway.
                if (!server.isAlive) {
                    server.start()
                }


            } catch (e: IOException) {
                e.printStackTrace()
            }


            // TINCAN items, and FILE items whose friendlyType is "Video", launch their own
            // launchPath under content/; SCORM items launch through the bridge instead.
            val isScorm = item!!.type == CatalogueItem.TYPE_TINCAN || (item!!.type == CatalogueItem.TYPE_FILE && item!!.friendlyType == "Video")

            val manifest: CourseManifest
            if (isScorm) {
                manifest = TincanManifest(item!!.getDownloadFolder(this))
                if (item!!.isDownloaded(baseContext)) {
                    contentPath = "content/" + item!!.launchPath
                }
            } else if (item!!.type == CatalogueItem.TYPE_SCORM) {
                manifest = ScormManifest(item!!.getDownloadFolder(this))
                val zip = File(this.filesDir.absolutePath + "/bridge.zip")
                // Re-extract the bridge when it is missing or older than the bundled zip
                if (!outDirectory.exists() || !outDirectory.isDirectory || outDirectory.lastModified() < zip.lastModified()) {
                    if (outDirectory.exists()) {
                        outDirectory.delete()
                    }
                    try {
                        UnzipUtil.unzip(zip.absolutePath, outDirectory.absolutePath)
                        outDirectory.setLastModified(Date().time)
                    } catch (e: IOException) {
                        Log.e(TAG, "onStart: Unable to extract bridge", e)
                    }

                }

                // Example: manifestFolder "course/" and launchFile "index.html" give
                // bridge/.orbit/bridge/index.html?launch_path=../content/course/index.html.
                contentPath = "bridge/.orbit/bridge/index.html?launch_path=../content/" + (manifest as ScormManifest).manifestFolder + manifest.launchFile
            }
        }else {
            server = AppWebServer(this, hostname, port, null, null)

            try {
                Log.d("SERVER", server.listeningPort.toString())
                if (!server.isAlive) {
                    server.start()
                }


            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        // Recorded so the next startUpServer call, from any instance, can stop this server before
        // binding the same port.
        running = server









        val uriBuilder = if (!downloaded) {
            Uri.parse(startUrl).buildUpon()
        } else {
            Uri.parse("http://" + hostname + ":" + port + "/" + contentPath).buildUpon()
        }


        uriBuilder.appendQueryParameter("endpoint", "http://" + hostname + ":" + port + "/tincan/")
        uriBuilder.appendQueryParameter("actor", config.agent)
        uriBuilder.appendQueryParameter("activity_id", item!!.activityId)
        uriBuilder.appendQueryParameter("grouping", item!!.activityId)
        uriBuilder.appendQueryParameter("auth", "IGNORED")
        val fullPath = uriBuilder.toString()
        Log.i(TAG, "onStart: Launching: " + fullPath)

        webView.loadUrl(fullPath)


    }

    override fun onStop() {
        super.onStop()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Blanking the page first stops the content's scripts; the server is then stopped 500 ms
        // later on the timer's own non-daemon thread rather than on the main thread.
        webView.loadUrl("about:blank")

        Timer("ClearDown", false).schedule(500) {
            server.stop()
        }
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The WebView's back-forward state goes into the same Bundle, and onRestoreInstanceState
        // reads it back from there.
        webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {

        private const val TAG = "TincanContentActivity"

        /**
         * Loopback address and fixed port shared by the server and every launch URL; running lives
         * here so it outlives any single activity instance.
         */
        internal val hostname = "127.0.0.1"
        internal val port = 4444
        private var running: AppWebServer? = null
    }



    /**
     * Injected after every page load: supplies a window.opener object whose parent.postMessage
     * calls Android.endContent with an empty string, whatever message is posted.
     */
    fun script(): String {
        return """

window.opener = { parent: {} };
window.opener.parent.postMessage = function() { Android.endContent(''); }
"""
    }

    class WebAppInterface(

        private val application: AgyliaApplication,
        private val mContext: Context,
        private var item: CatalogueItem

    ) {



        /** Marks the item complete on the main thread when the content ends */
        @JavascriptInterface
        fun endContent(toast: String) {
            Handler(Looper.getMainLooper()).post(Runnable {
                Log.d("UI thread", "I am the UI thread")
                item.itemComplete(application)
            })
        }
    }
}
