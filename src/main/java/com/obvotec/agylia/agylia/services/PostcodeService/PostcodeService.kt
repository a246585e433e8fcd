/*
 * Wraps Retrofit calls to the public postcodes.io API. The constructor builds one OkHttp client
 * and Retrofit instance. Each lookup method creates a PostcodeAPI proxy and enqueues the call, so
 * results arrive asynchronously through the caller's Callback.
 */
package com.obvotec.agylia.agylia.services.PostcodeService

import android.app.Activity
import android.util.Log
import okhttp3.OkHttpClient
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class PostcodeService {
    var client: OkHttpClient
    var retrofit: Retrofit
    var activity: Activity? = null

    init {
        val httpClient:OkHttpClient.Builder  = OkHttpClient.Builder()
        httpClient.build()
        client = httpClient.build()
        // The scalars converter is registered first, so it handles plain String bodies and other
        // types fall through to Gson.
        retrofit = Retrofit.Builder().baseUrl("https://api.postcodes.io")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
    }

    fun getPostcodeInfo(postcode: String, callback: Callback<PostcodeResult>) {
        Log.v("POSTCODE", "getPostcodeInfo")

        retrofit.create(PostcodeAPI::class.java).lookUpPostcode(postcode).enqueue(callback)
    }
    fun getPostcodeFromLatLong( lon:String, lat:String, callback: Callback<LatLonResult>){
        retrofit.create(PostcodeAPI::class.java).lookUpLatLon(lon,lat).enqueue(callback)
    }

}
