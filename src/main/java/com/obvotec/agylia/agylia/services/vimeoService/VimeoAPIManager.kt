package com.obvotec.agylia.agylia.services.vimeoService

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.nio.charset.Charset

/**
 * A Volley GET of url with the given headers; the JSON answer is parsed with Gson into clazz and
 * handed to listener, errors go to errorListener.
 */
class VimeoAPIManager<T>(url: String, private val clazz: Class<T>, private val headers: Map<String, String>,
                         private val listener: Response.Listener<T>, errorListener: Response.ErrorListener)
    : Request<T>(Method.GET, url, errorListener) {

    override fun getHeaders(): MutableMap<String, String> = headers.toMutableMap()

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
        return try {
            val json = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
            Response.success(Gson().fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: JsonSyntaxException) {
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: T) {
        listener.onResponse(response)
    }
}
