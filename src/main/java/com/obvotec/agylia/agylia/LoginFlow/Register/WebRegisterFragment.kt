/*
 * Shows a full-screen dialog whose web view loads the address passed in the URL argument. onCreate
 * reads the argument and sets the theme, and onViewCreated loads the address once the view exists.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.obvotec.agylia.agylia.R

class WebRegisterFragment : DialogFragment(){

    internal lateinit var webView: WebView
    internal var urlToLoad: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_DayNight_NoActionBar)
        urlToLoad = arguments.getString("URL")
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.register_submit_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.findViewById(R.id.web_view)
        // A missing URL argument leaves urlToLoad null, and this line then throws.
        webView.loadUrl(urlToLoad!!)
    }
}
