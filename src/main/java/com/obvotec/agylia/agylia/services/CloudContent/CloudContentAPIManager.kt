/*
 * Builds a Retrofit client for the content host over HTTPS and sends content requests through it.
 * Each request is enqueued asynchronously with the caller's callback and is also returned, so the
 * caller can cancel it. An OkHttp interceptor reads authToken on every request and sends it as the
 * Authorization header. The Retrofit instance lives in a companion field, so all instances share
 * it, each construction replaces it, and every method reads it at call time.
 */
package com.obvotec.agylia.agylia.services.CloudContent

import android.util.Log

import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64
import com.google.gson.Gson

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class CloudContentAPIManager(hostName: String, port: String, applicationScope: ApplicationScope) {
    /**
     * Complete header value: "Basic " followed by the Base64 of the application credentials,
     * assigned in init before any request can be built.
     */
    internal var authToken: String

    // Adds the Basic authorization header to every request
    private inner class AddAuthHeader : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {

            val originalRequest = chain.request()
            val requestWithAuth = originalRequest.newBuilder()
                    .header("Authorization", authToken)
                    .build()
            return chain.proceed(requestWithAuth)


        }
    }

    init {
        val okClientBuilder = OkHttpClient.Builder()
                .addInterceptor(AddAuthHeader())
        val okClient = okClientBuilder.build()

        // Retrofit requires the base URL to end in "/" so that relative paths such as
        // content-request resolve under the host.
        retrofit = Retrofit.Builder()
                .baseUrl("https://"+hostName+"/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(okClient)
                .build()

        authToken = applicationScope.credentials
        // toByteArray uses UTF-8, so credentials "a:b" become "Basic YTpi".
        authToken = "Basic ${Base64.encodeBase64String(authToken.toByteArray())}"
    }
    /**
     * Gson serializes the typed request with its SerializedName keys, so all four fields are sent
     * to content-request.
     */
    fun getFileDownloadUrl(contentRequest: CloudContentRequest, callback: Callback<ContentRequestResponse>): Call<ContentRequestResponse> {

        val call = retrofit.create(CloudContentAPI::class.java).getContentRequest(contentRequest)
        call.enqueue(callback)
        return call


    }


    /**
     * Only launch and ref go into the body; ip-address and scope from the request are dropped. The
     * JSON is built by hand and sent as text/plain to DownloadRequest.
     */
    fun getDownloadUrl(contentRequest: CloudContentRequest, callback: Callback<ContentRequestResponse>): Call<ContentRequestResponse> {


        val api = retrofit.create(CloudContentAPI::class.java)
        val paramJson = GetDownloadURLBody(contentRequest.launch, contentRequest.ref)

        val body = Gson().toJson(paramJson)
        val params = RequestBody.create(MediaType.parse("text/plain"), body )
        // Logs the JSON body under the tag "API".
        Log.d("API", body)


        val request = api.getDownloadUrl(params)

        request.enqueue(callback)


        return request
    }

    /**
     * Sends the same request as getDownloadUrl, without the debug log.
     */
    fun getTaskAttachmentUrl(contentRequest: CloudContentRequest, callback: Callback<ContentRequestResponse>): Call<ContentRequestResponse> {

        val api = retrofit.create(CloudContentAPI::class.java)
        val paramJson = GetDownloadURLBody(contentRequest.launch, contentRequest.ref)

        val body = Gson().toJson(paramJson)
        val params = RequestBody.create(MediaType.parse("text/plain"), body )


        val request = api.getDownloadUrl(params)

        request.enqueue(callback)


        return request
    }

    companion object {

        /**
         * Assigned by every constructor, so the host of the most recently built manager is the one
         * any later call uses.
         */
        lateinit var retrofit: Retrofit
    }
}
