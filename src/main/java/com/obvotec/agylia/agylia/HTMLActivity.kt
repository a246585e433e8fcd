/*
 * Shows one page in a full-screen WebView, taking its address from the "URL" intent extra; back
 * and up navigation step through the page history before the activity closes.
 */
package com.obvotec.agylia.agylia

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.security.NetworkSecurityPolicy
import android.view.MenuItem
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File

class HTMLActivity : BaseActivity() {

    lateinit internal var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.webactivitylayout)

        webView = findViewById(R.id.webView)

        webView.webViewClient = object : WebViewClient() {}

        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                title?.startsWith("http")
            }
        }
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowContentAccess = true
            allowFileAccess = true
        }
        // Remote inspection of the page is switched on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))

        NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted

        // Remote addresses are loaded as they are, existing local paths as file URLs
        val url:String = getIntent().getStringExtra("URL")!!
        if (url.contains("http")) {
            webView.loadUrl(url)
        } else if (File(url).exists()){
            webView.loadUrl("file://" + url)
        }

        val ab = supportActionBar
        if(ab != null) {
            ab.setHomeButtonEnabled(true)
            ab.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Closes the activity only once the WebView has no earlier page to return to.
     */
    override fun onBackPressed() {
        if(webView.canGoBack())
            webView.goBack()
        else
            super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // The action bar up arrow follows the same path as the back button.
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
