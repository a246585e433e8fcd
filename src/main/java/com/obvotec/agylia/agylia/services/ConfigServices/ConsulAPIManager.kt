/*
 * Builds the Retrofit client for Consul and wraps each ConsulAPI call so it starts at once on a
 * background thread and reports to the given callback. An OkHttp interceptor adds a token to every
 * request, downloading it first from an S3 object named by a string resource. The Retrofit
 * instance is static, so one manager must be constructed before any call.
 */
package com.obvotec.agylia.agylia.services.ConfigServices

import android.content.Context

import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.obvotec.agylia.agylia.Data.Application.ApplicationService
import com.obvotec.agylia.agylia.Data.Application.ApplicationTheme
import com.obvotec.agylia.agylia.Data.TaskService
import com.obvotec.agylia.agylia.R

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * appName selects the key-value path for theme, config and scope; context resolves the token's
 * resource name.
 */
class ConsulAPIManager (var appName: String, var context: Context) {
    companion object {
        /**
         * Shared by all instances and overwritten by each constructor, so calls use the
         * interceptor, and context, of the most recently built manager.
         */
        lateinit var retrofit: Retrofit
    }
    init {
        val httpClient = OkHttpClient.Builder()
        httpClient.addInterceptor(AddHeaderInterceptor())
        val client = httpClient.build()

        val builder = Retrofit.Builder()
                .baseUrl("https://consul.example").addConverterFactory(GsonConverterFactory.create())
                .client(client)

         retrofit = builder.build()
    }

    fun getTaskService (service: String, tag: String , callback: Callback<TaskService>): Call<TaskService> {

        // Creates a fresh proxy per call; the returned Call lets the caller cancel the queued
        // request.
        val consul = ConsulAPIManager.retrofit.create(ConsulAPI::class.java)
        val call = consul.getTaskServices(service, tag)
        call.enqueue(callback)

        return call
    }

    fun getCCR (service: String, tag: String , callback: Callback<List<ApplicationService>>): Call<List<ApplicationService>> {

        val consul = ConsulAPIManager.retrofit.create(ConsulAPI::class.java)
        val call = consul.getServices(service, tag)
        call.enqueue(callback)

        return call
    }

    fun getTheme(callback:Callback<ApplicationTheme>) : Call<ApplicationTheme> {
        val consul = ConsulAPIManager.retrofit.create(ConsulAPI::class.java)
        val call = consul.getTheme(this.appName)
        call.enqueue(callback)
        return call
    }

    fun getConfig(callback:Callback<ApplicationConfig>) : Call<ApplicationConfig> {
        val consul = ConsulAPIManager.retrofit.create(ConsulAPI::class.java)
        val call = consul.getConfig(this.appName)
        call.enqueue(callback)
        return call
    }

    fun getScope(callback:Callback<ApplicationScope>) : Call<ApplicationScope> {
        val consul = ConsulAPIManager.retrofit.create(ConsulAPI::class.java)
        val call = consul.getScope(this.appName)
        call.enqueue(callback)
        return call
    }

    // Adds the Consul token, fetched by name, to every request
    inner class AddHeaderInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()

            // Resolved on every request, not cached.
            val urlName = context.getString(R.string.aws_token_name)
            // getBaseToken blocks on its own network read before each Consul request; any
            // IOException it throws fails that request, reaching the callback's onFailure.
            val requestBuilder = original.newBuilder().header("X-Consul-Token", getBaseToken(urlName))
            val request = requestBuilder.build()

            return chain.proceed(request)
        }
    }

    @Throws(IOException::class)
    fun getBaseToken(tokenName: String): String {
        // The object's whole body becomes the header value, with no trimming of surrounding
        // whitespace.
        val urlStr = "https://s3-eu-west-1.amazonaws.com/app-tokens/" + tokenName
        val url = URL(urlStr)
        // use closes the stream even if readText throws.
        BufferedReader(InputStreamReader(url.openStream())).use { reader ->
            return reader.readText()
        }
    }

}
