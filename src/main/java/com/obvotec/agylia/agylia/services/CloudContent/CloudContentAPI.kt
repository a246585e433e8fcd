/*
 * Declares two Retrofit POST endpoints relative to the manager's base URL: one takes a typed
 * request and the other a raw body, and both parse a ContentRequestResponse.
 */
package com.obvotec.agylia.agylia.services.CloudContent

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface CloudContentAPI {

    @POST("content-request")
    fun getContentRequest(@Body body: CloudContentRequest): Call<ContentRequestResponse>

    @POST("DownloadRequest")
    fun getDownloadUrl(@Body body: RequestBody): Call<ContentRequestResponse>
}
