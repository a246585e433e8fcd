/*
 * Fetches a user profile from an SSO userinfo endpoint at a caller-supplied base URL and delivers
 * it asynchronously to a Callback. Each construction replaces the shared companion Retrofit, so
 * the last constructed base URL serves every instance.
 */
package com.obvotec.agylia.agylia.services.SSOService

import android.app.Activity
import okhttp3.OkHttpClient
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class SSOService(baseurl:String) {
    companion object {
        lateinit var retrofit: Retrofit
    }
    protected var client: OkHttpClient
    protected var activity: Activity? = null
    private var email: String? = null

    init {
        val httpClient:OkHttpClient.Builder = OkHttpClient.Builder()
        httpClient.build()
        client = httpClient.build()
        retrofit = Retrofit.Builder().baseUrl(baseurl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
    }
    fun getProfileInfo(token:String, callback: Callback<SSOUser>){
        // Adds the Bearer scheme, so callers pass the bare token.
        retrofit.create(SSOServiceAPI::class.java).getProfileInfoCall("Bearer " + token).enqueue(callback)
    }
}
