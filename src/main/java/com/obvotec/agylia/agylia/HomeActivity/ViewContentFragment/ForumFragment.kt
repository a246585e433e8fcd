/*
 * Shows a forum in a WebView and answers the forum's sign-on requests for the current user.
 * onCreate reads the page address from the loc parameter of the uri argument and the key from the
 * secret argument before onViewCreated loads the page. ForumClient checks each navigation carrying
 * sso and sig against an HMAC-SHA256 of sso under that key. On a match it sends a new signed
 * payload, built from the app's user profile, to the return address the request named.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.Logger
import com.google.android.gms.common.util.Hex
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ForumFragment : Fragment() {


    internal lateinit var webView: WebView
    internal var SSOsecret:String? = null
    internal var SSOurl:String? = null;
    internal var url:String? = null
    internal var secret:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Without arguments url and secret stay null, and onViewCreated needs url to be set.
        if(arguments != null) {
            val uri = Uri.parse(arguments!!.getString(URI_ARG))
            url = uri.getQueryParameter("loc")
            secret = arguments!!.getString("secret")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.forum_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        webView = view.findViewById(R.id.webview)

        webView.setWebViewClient(ForumClient())

        webView.loadUrl(url!!)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Web contents debugging follows the app's debuggable flag, so only debuggable builds
            // expose the page to browser dev tools.
            WebView.setWebContentsDebuggingEnabled(0 != (requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
        }

        webView.getSettings().javaScriptEnabled = true

    }

    private inner class ForumClient : WebViewClient() {

        /**
         * Returns the lowercase hex of the MAC, 64 characters for SHA-256's 32 bytes, or an empty
         * string if the key, the input or the MAC setup fails.
         */
        private fun encode(sso: String?): String
        {
            // Create an HMAC-SHA256 and hex encode the result
            try {
                val hmac = "HmacSHA256"
                val key = secret!!.toByteArray(Charset.forName("UTF-8"))
                val mac = Mac.getInstance(hmac)
                mac.init(SecretKeySpec(key, hmac))
                val signedPayload = mac.doFinal(sso!!.toByteArray(charset("UTF-8")))
                return Hex.bytesToStringUppercase(signedPayload).toLowerCase()
            } catch (e: Exception) {
                println("Error")
            }

            return ""

        }


        private fun computeRedirect(path: String?, sso: String?, sig: String?): String? {

            val hash = encode(sso)

            // Bytes are compared in constant time, and an empty hash is rejected so that a failed
            // MAC can never match.
            if (hash.isEmpty() || sig == null || !MessageDigest.isEqual(hash.toByteArray(Charsets.UTF_8), sig.toByteArray(Charsets.UTF_8))) {
                var logger = Logger.getInstance()
                logger.createFlurryLog("FORUMFRAGMENT", "Hash did not match forum sig")
                return null
            }


            // Decode the sso, trimming spaces and control characters around it
            val compact = sso!!.trim { it <= ' ' }

            // The payload is a query string without its leading "?", e.g.
            // nonce=N&return_sso_url=U, so prefixing "?" lets Uri parse it into parameters.
            val decodedbytes = Base64.decode(compact, Base64.DEFAULT)
            var decoded = String(decodedbytes, Charsets.UTF_8)
            decoded = "?" + decoded;


            val queryString = Uri.parse(decoded)

            val nonce = queryString.getQueryParameter("nonce")
            val returnUrl = queryString.getQueryParameter("return_sso_url")


            // Requires a signed-in profile on the application object; a null profile throws here.
            val userProfileInfo = (activity!!.getApplication() as AgyliaApplication).userProfileInfo!!
            val id = userProfileInfo.ref
            val email = userProfileInfo.email
            val username = userProfileInfo.username
            val name = userProfileInfo.username
            var newqs: String = "nonce="+nonce+"&external_id=" + id + "&name=" + name +"&userid=" + username +
                                        "&email=" + email

            try {
                val encoded = newqs.toByteArray(Charset.forName("UTF-8"))
                // NO_WRAP keeps the payload on one line for a single query value, and the reply's
                // signature covers this encoded text, just as the incoming sig covers the encoded
                // sso.
                val newsso = Base64.encodeToString(encoded, Base64.NO_WRAP)


                val newsig = encode(newsso)

                val qs = "sso=" + newsso + "&sig=" + newsig

                return returnUrl + "?" + qs


            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            return ""



        }


        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val uri = Uri.parse(url)

            // A sign-on request whose signature checks out is answered here, in place of the
            // page it asked for; one that fails the check is not answered.
            if ((uri != null) && uri.getQueryParameterNames().contains("sso") && uri.getQueryParameterNames().contains("sig")) {
                // Returning true stops the WebView from loading the intercepted URL itself; a null
                // result returns false and the original URL loads.
                computeRedirect(uri.getPath(), uri.getQueryParameter("sso"), uri.getQueryParameter("sig"))?.let { webView.loadUrl(it); return true }
            }

            return false
        }
    }

    companion object {

        @JvmField val URI_ARG = "uri"

        /**
         * Stores both values under the keys onCreate reads; with a null secret, encode catches the
         * failure and returns empty, so no redirect happens.
         */
        fun newInstance(actionUri : String, secret : String?) =
            ForumFragment().apply {
                arguments = Bundle().apply {
                    putString(URI_ARG, actionUri)
                    putString("secret", secret)
                }

            }

    }
}
