/*
 * Opens the learner portal in a WebView through a single sign-on link built from the stored user
 * name, the API key and an expiry five minutes ahead. onCreate builds the token and its signature,
 * configures the WebView and then loads the link. After each page finishes, scripts override
 * window.close, seed local storage and inject a bundled stylesheet. File requests from the page
 * open a system content picker, and onActivityResult hands its result to the callback held in
 * uploadCallback. Links that ask for a new window are passed to another app instead.
 */
package com.obvotec.agylia.agylia

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Base64
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.android.gms.common.util.Hex
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class LearnerPortalActivity : BaseActivity() {
    lateinit internal var webView: WebView

    internal var host: String? = null
    internal var key: String? = null
    internal var user: String? = null
    /**
     * Base address of the portal, read from the "loc" extra; when the extra is missing, the
     * callback URL starts with the text "null".
     */
    internal var loc: String? = null

    internal var data = ""
    internal var uriString: String? = null

    /**
     * Set when the page asks for files and cleared once the picker result is delivered, so each
     * request is answered once.
     */
    internal var uploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Ties the picker started in showFilePicker to its result in onActivityResult.
     */
    var FILE_CHOOSER_RESULT_CODE = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.learner_portal_activity_layout)

        var expiry: String = getDate()
        val application = application as AgyliaApplication

        val key = application.applicationScope?.apiKey
        val host = application.applicationScope?.host
        val user = application.userProfileService.userFromRealm.userName

        // For a user "u1" the token is the Base64 of "user=u1&exp=" plus the timestamp; the
        // signature is then computed over that Base64 text, not over the raw string.
        var data = "user=" + user + "&exp=" + expiry
        var sso = encoder(data)

        val extras = intent.extras
        loc = extras?.get("loc") as String?

        var hash: String
        // Without an API key the hash segment is left empty and the link is still loaded.
        if (key != null) {
            hash = encode(sso, key)
        } else
            hash = ""

        // SSO callback: the Base64 token is signed with the API key
        var url = loc + "/#/access/sso/callback/hash/" + hash + "?sso=" + sso

        webView = findViewById(R.id.webview)

        val settings = webView.settings
        settings.apply {
            javaScriptEnabled = true

            domStorageEnabled = true
            databaseEnabled = true
            saveFormData = false
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            // With multiple windows supported, window.open calls and target links reach
            // onCreateWindow below.
            setSupportMultipleWindows(true)
            setAppCachePath(applicationContext?.cacheDir?.absolutePath)
        }

        // Lets http resources load inside https pages.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
            }

            override fun onShowFileChooser(webView: WebView?, filePathCallback:
            ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                // Returning true tells the WebView that the app owns the callback and will answer
                // it from onActivityResult.
                uploadCallback = filePathCallback
                showFilePicker()
                return true
            }

            override fun onCreateWindow(view: WebView , isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {

                // The hit-test extra holds the URL of the tapped link, and with no URL nothing is
                // started; returning false leaves the WebView without a new window, so the link
                // opens only in an outside app.
                val hitTestResult = view.getHitTestResult()
                view.context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(hitTestResult.extra ?: return false))
                )
                return false
            }

        }

        val appHost = host

        webView.webViewClient = object : WebViewClient() {
            // Runs after every page load, so the overrides and the stylesheet are applied again on
            // each navigation.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (webView != null) {
                    val bytes = readAssetsFile(this@LearnerPortalActivity, "style.css")
                    // The CSS is Base64-encoded so it can sit inside a quoted script string and be
                    // decoded in the page with atob.
                    val css = Base64.encodeToString(bytes, Base64.NO_WRAP)

                    val closeScript = "window.close = function() { location.href = 'ios://window.close'; };"
                    val returnToScript = "window.localStorage['ngStorage-returnTo'] = '[\"app.private.cpd.list\",{}]'"
                    // The host from the application scope is written in as a quoted string; a null
                    // host becomes "null".
                    val scopeScript = "window.localStorage['ngStorage-scope'] = '\"$appHost\";'"
                    val script = "$closeScript\n${returnToScript}\n$scopeScript"

                    webView.evaluateJavascript(script, null)
                    // Inject the bundled stylesheet into the page head
                    webView.evaluateJavascript("var parent = document.getElementsByTagName('head').item(0);var style = document.createElement('style');style.type = 'text/css';style.innerHTML = window.atob('$css');parent.appendChild(style)",
                            null)
                }
            }

            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
            }
            }

        try {
            webView.loadUrl(url)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

    }

    /**
     * Sizes the buffer from available() and reads once; only IllegalStateException is caught,
     * giving null, while an I/O error from opening the asset propagates.
     */
    private fun readAssetsFile(context: LearnerPortalActivity, fileName: String): ByteArray? {
        try {
            val inputStream = context.assets.open(fileName)
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            return buffer
        } catch (e: IllegalStateException) {
            Log.w("LEARNER PORTAL", "Unable to read assets", e)
        }
        return null
    }

    // Expiry timestamp five minutes from now, in UTC
    fun getDate() : String {
        var tz = TimeZone.getTimeZone("UTC")
        var df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        df.timeZone = tz
        val c = Date()
        // Date carries minute overflow into the hour, so 10:58:30 UTC gives an expiry ending in
        // "T11:03:30Z".
        c.minutes = c.minutes + 5
        return df.format(c)
    }

    // HMAC-SHA256 of the data as lowercase hex
    private fun encode(data: String , key:String) : String {
        try {
            val mac = Mac.getInstance("HmacSHA256")
            val secretKey = SecretKeySpec(key.toByteArray(Charset.forName("UTF-8")), "HmacSHA256")
            mac.init(secretKey)

            // Any failure, such as an unusable key, yields an empty signature instead of an
            // exception.
            return Hex.bytesToStringUppercase(mac.doFinal(data.toByteArray(Charset.forName("UTF-8")))).lowercase()
        } catch (e: Exception) {
            println("Error")

            return ""
        }

    }

    private fun encoder(data: String) : String {
        return Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP)
    }

    private fun showFilePicker() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "*/*"
        // Any openable file type can be picked, and the result returns with this request code.
        startActivityForResult(i, FILE_CHOOSER_RESULT_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // On success the array collects every clip item, and a data string, when present, then
        // replaces them with that single URI; a cancelled picker, another request code or a
        // missing intent is answered with null.
        var results = arrayOf<Uri>()
        if (requestCode == FILE_CHOOSER_RESULT_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val dataString = data.dataString
            val clipData = data.clipData
            if (clipData != null ) {
                val count = clipData.itemCount
                if(count > 0) {
                    var i = 0
                    while(i < count) {
                        var item = clipData.getItemAt(i).uri
                        results += item
                        i++
                    }
                }
            }
            if (dataString != null) {
                results = arrayOf(Uri.parse(dataString))
            }
            uploadCallback?.onReceiveValue(results)
        } else {
            uploadCallback?.onReceiveValue(null)
        }
        // Cleared in every case so the next chooser request starts with a fresh callback.
        uploadCallback = null
    }
}
