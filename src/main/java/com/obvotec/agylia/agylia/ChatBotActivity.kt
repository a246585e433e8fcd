/*
 * Shows a chat service page in a WebView. It reads the "uri", "name" and "uid" intent extras and
 * takes the signing key and page location from the uri's key and loc query parameters. From these
 * it builds a URL carrying the URL-encoded first name and the user id. That URL is signed with an
 * HMAC-SHA256 of itself and then loaded. The companion packs the same kind of values into
 * arguments for ChatBotFragment.
 */
package com.obvotec.agylia.agylia

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.ChatBotFragment
import com.google.android.gms.common.util.Hex

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ChatBotActivity : AppCompatActivity() {
    internal var uriString : String? = null
    /**
     * These defaults are replaced in onCreate by the intent extras, which give null when an extra
     * is absent.
     */
    internal var name : String? = "jamie"
    internal var username : String? = "jamiedoe"
    internal var key : String? = null
    internal var chatBotUri : String? = null
    internal lateinit var webView : WebView



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.forum_layout)
        uriString = getIntent().getStringExtra("uri")
        name = intent.getStringExtra("name")
        username = intent.getStringExtra("uid")
        val uri : Uri = Uri.parse(uriString)
        key = uri.getQueryParameter("key")
        chatBotUri = uri.getQueryParameter("loc")
        webView = findViewById<WebView>(R.id.webview)

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        // Blocks HTTP subresources on an HTTPS page.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        var encodedName : String? = ""
        try {
            encodedName = URLEncoder.encode(name, "utf-8")

            // Only the name is URL-encoded, so "a b" becomes "a+b"; the user id is inserted as
            // given.
            var constructedUrl : String = "${chatBotUri}?first_name=${encodedName}&userid=${username}";

            // sign the query with the key from the launch uri
            constructedUrl += "&signature=${encode(constructedUrl)}"
            webView.loadUrl(constructedUrl)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The SDK check is needed because this static call exists only from KitKat on.
                WebView.setWebContentsDebuggingEnabled(false)
            }

        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

    }

    /**
     * The key's UTF-8 bytes key an HMAC-SHA256. Its 32-byte result becomes 64 lowercase hex
     * characters. Any exception, such as a missing key parameter hitting !!, is printed, and an
     * empty string is returned.
     */
    private fun encode(data: String): String {
        try {
         val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key!!.toByteArray(charset("UTF-8")), "HmacSHA256"))
            return Hex.bytesToStringUppercase(mac.doFinal(data.toByteArray(charset("UTF-8")))).toLowerCase()
        } catch (e: Exception) {
            System.out.println("Error");
        }

        return ""
    }

    companion object {
        val KEY_ARG = "uri"
        val NAME_ARG = "name"
        val USERNAME_ARG = "userid"

        /**
         * Each value goes under its companion key constant so the fragment can read it back from
         * its arguments.
         */
        fun newInstance(actionUri: String, name: String?, userid: String?): ChatBotFragment {
            val fragment = ChatBotFragment()
            val args = Bundle()
            args.putString(KEY_ARG, actionUri)
            args.putString(NAME_ARG, name)
            args.putString(USERNAME_ARG, userid)

            fragment.arguments = args
            return fragment
        }
    }

}
