/*
 * Shows a chatbot page in a WebView, opened with a signed URL. newInstance stores the action URI,
 * display name and user id as arguments. onCreate takes the page location and the signing key from
 * the URI's loc and key query parameters. onViewCreated builds the request URL, signs it with
 * encode and loads it, so it relies on onCreate having set location and key.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.R
import com.google.android.gms.common.util.Hex

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ChatBotFragment : Fragment() {
    internal var chatBotUri: String? = null
    internal var uriString: String? = null
    internal var key: String? = null
    /**
     * These defaults hold only when the fragment has no arguments; with arguments, a missing name
     * or user id becomes null.
     */
    internal var name: String? = "sample"
    internal var username: String? = "sampleuser"
    internal lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            uriString = it.getString(KEY_ARG)
            name = it.getString(NAME_ARG)
            username = it.getString(USERNAME_ARG)
            // Both values come from the query of the argument URI; a parameter missing from it
            // leaves its field null.
            val uri = Uri.parse(uriString)
            key = uri.getQueryParameter("key")
            chatBotUri = uri.getQueryParameter("loc")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.forum_layout, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        webView = view.findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        try {
            val encodedName  = URLEncoder.encode(name, "utf-8")
            // Only the name is URL-encoded, while the location and user id go in as given. The
            // signature covers this exact string, so changing any part or the parameter order
            // changes it.
            var finalUrl = "$chatBotUri?first_name=$encodedName&userid=$username"
            val sig = encode(finalUrl)
            finalUrl = "$finalUrl&signature=$sig"

            webView.loadUrl(finalUrl)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(false);
            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }


    // Lowercase hex HMAC-SHA256 of the data, keyed with the "key" query parameter
    private fun encode(data: String): String {
        // Any failure, such as a null key at the !! below, falls through to return an empty
        // string, and the URL is then loaded with an empty signature.
        try {
            val sha256HMAC = Mac.getInstance("HmacSHA256")
            val secretKey = SecretKeySpec(key!!.toByteArray(Charset.forName("UTF-8")), "HmacSHA256")
            sha256HMAC.init(secretKey)
            val bytes = data.toByteArray(Charset.forName("UTF-8"))
            // The helper produces uppercase hex, which is lowercased here.
            return Hex.bytesToStringUppercase(sha256HMAC.doFinal(bytes)).toLowerCase()
        } catch (e: Exception) {
            println("Error")
        }
        return ""

    }


    companion object {
        val KEY_ARG = "uri"
        val NAME_ARG = "name"
        val USERNAME_ARG = "userid"

        /**
         * Stores all three values under the keys that onCreate reads; name and userid may be null.
         */
        fun newInstance(actionUri: String, name: String?, userid: String?) =
            ChatBotFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_ARG, actionUri)
                    putString(NAME_ARG, name)
                    putString(USERNAME_ARG, userid)
                }
            }
    }
}
