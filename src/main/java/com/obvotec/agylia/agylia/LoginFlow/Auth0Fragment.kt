/*
 * Shows an Auth0 login page in a WebView and turns its redirect into an activity result.
 * onCreateView builds the authorize URL from the application scope's tenant, client and
 * connection. It clears the WebView cache, history and all cookies, then loads that URL.
 * AuthenticationWebViewClient watches each navigation for the callback path. It reads the tokens
 * from the URL fragment, stores them in the activity result and hands the access token to the
 * login controller. The same client keeps the back-press callback enabled only while the WebView
 * has pages to go back to.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.Auth.Auth0Activity
import com.obvotec.agylia.agylia.Auth.AuthenticationActivityResult
import com.obvotec.agylia.agylia.Auth.AuthenticationActivitySetup
import com.obvotec.agylia.agylia.BaseActivity

class Auth0Fragment : Fragment() {

	companion object {
		protected val TAG = Auth0Fragment::class.java.simpleName
		val AUTHENTICATION_RESULT = "AUTHENTICATION_RESULT"
	}

	internal fun getWebChromeClient(): WebChromeClient {
		return AuthenticationWebChromeClient()
	}

	/**
	 * Path segment used both in redirect_uri and to spot the redirect in shouldOverrideUrlLoading,
	 * so the two must stay the same string.
	 */
	private val callback = "sso-callback"
	private var authUrl: String? = null
	private var webView: WebView? = null
	private var backPressedCallback: OnBackPressedCallback? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Registered disabled and tied to this fragment's lifecycle; doUpdateVisitedHistory turns
		// it on only when the WebView can go back, otherwise back presses reach the activity's
		// normal handling.
		backPressedCallback = requireActivity().onBackPressedDispatcher.addCallback(this, false) {
			tryNavigateBack()
		}
	}

	private var ssoConnection: String? = null

	@SuppressLint("SetJavaScriptEnabled")
	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {

		val linearLayout = LinearLayout(context)

		this.ssoConnection = (activity as BaseActivity).agyliaApplication.applicationScope?.ssoConnection;
		val clientId: String? = (activity as BaseActivity).agyliaApplication.applicationScope?.getSsoClient()
		val tenant: String? = (activity as BaseActivity).agyliaApplication.applicationScope?.getssoTenant()

		val params = FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		)

		// Only the part of ssoConnection before the first "!" is used, e.g. "corp!extra" gives
		// connection=corp; ssoConnection must be non-null here. response_type=token makes Auth0
		// return the tokens in the URL fragment.
		this.authUrl = "https://$tenant.auth0.com/authorize?client_id=$clientId&response_type=token&connection=${ssoConnection!!.split("!".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]}&scope=openid%20profile%20email&redirect_uri=https://$tenant.auth0.com/$callback"

		webView = WebView(activity as BaseActivity)

		webView?.let {
			/* Setup Webview */
			it.isVerticalScrollBarEnabled = false
			it.isHorizontalScrollBarEnabled = false
			// enable Javascript
			it.settings.javaScriptEnabled = true
			it.layoutParams = params
			it.settings.savePassword = false
			// Cache and history are emptied so each login starts from a fresh page stack.
			it.clearCache(true)
			it.clearHistory()

		  val webSettings = it.settings
			webSettings.saveFormData = false
			webSettings.savePassword = false
			webSettings.javaScriptEnabled = true
			webSettings.domStorageEnabled = true
			webSettings.databaseEnabled = true
			webSettings.saveFormData = false
			webSettings.useWideViewPort = true
			webSettings.loadWithOverviewMode = true
			webSettings.builtInZoomControls = true
			webSettings.displayZoomControls = false
			webSettings.allowFileAccess = true
			webSettings.allowUniversalAccessFromFileURLs = true

			// enable browser local DOM storage APIs
			it.settings.domStorageEnabled = true

			// Remote WebView debugging is on only when the app is built debuggable.
			WebView.setWebContentsDebuggingEnabled(0 != (requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
			it.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

			/* Setup cookie manager */

			if (Build.VERSION.SDK_INT >= 22) {
				CookieManager.getInstance().removeAllCookies(null)
				CookieManager.getInstance().flush()
			}
			else {
				val cookieSyncMngr = CookieSyncManager.createInstance(activity)
				cookieSyncMngr.startSync()
				val cookieManager = CookieManager.getInstance()
				cookieManager.removeAllCookie()
				cookieManager.removeSessionCookie()
				cookieSyncMngr.stopSync()
				cookieSyncMngr.sync()
			}

			it.webViewClient = AuthenticationWebViewClient()
			it.webChromeClient = getWebChromeClient()
			it.loadUrl(authUrl!!)

			linearLayout.addView(webView)
		}

		return linearLayout
	}

	private inner class AuthenticationWebViewClient : WebViewClient() {

		internal var setup: AuthenticationActivitySetup? = null

		override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
			// A plain substring check, so any URL containing "sso-callback" is treated as the
			// redirect.
			if (url.contains(callback)) {
				val uri = Uri.parse(url)
				// An error in either the query or the fragment sets ACCESS_DENIED, and returning
				// true stops the WebView from loading the callback page.
				if (uri.getQueryParameter("error") != null || uri.fragment?.startsWith("error") == true) {
					activity?.setResult(Auth0Activity.ACCESS_DENIED)
					return true
				}

				if (url.contains("#")) {
					// For "…/sso-callback#access_token=abc&id_token=xyz&token_type=Bearer",
					// temp[1] is the fragment and values holds the three key=value pairs, giving
					// accessToken "abc" and jsonWebToken "xyz".
					val temp = url.split("#".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
					val values = temp[1].split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
					// id_token may be absent (find gives null and jsonWebToken stays null), while
					// access_token is required by first.
					val idToken = values.find { it.startsWith("id_token=") }
					val accessToken = values.first { it.startsWith("access_token=") }
					val intent = Intent()
					val authenticationActivityResult = AuthenticationActivityResult()
					authenticationActivityResult.accessToken =
						accessToken.split("=".toRegex()).dropLastWhile { it.isEmpty() }
							.toTypedArray()[1]
					authenticationActivityResult.jsonWebToken =
						idToken?.split("=".toRegex())?.dropLastWhile { it.isEmpty() }
							?.toTypedArray()?.get(1)
					intent.putExtra(AUTHENTICATION_RESULT, authenticationActivityResult)
					activity?.setResult(Activity.RESULT_OK, intent)
					(activity as BaseActivity).loginController.performSSOAuth(accessToken);
					return true
				}
			}
			// Any other URL, including a callback with neither an error nor a fragment, loads in
			// the WebView as usual.
			return false
		}

		override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
			super.doUpdateVisitedHistory(view, url, isReload)

			view?.let { webView ->
				backPressedCallback?.let { onBackPressedCallback ->
					onBackPressedCallback.isEnabled = webView.canGoBack()
				}
			}
		}
	}

	private inner class AuthenticationWebChromeClient : WebChromeClient()

	/**
	 * The attachment check avoids navigating a WebView whose view has left the window.
	 */
	fun tryNavigateBack() {
		webView?.let { webView ->
			if (webView.isAttachedToWindow && webView.canGoBack()) webView.goBack()
		}
	}
}
