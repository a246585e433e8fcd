/*
 * Declares Retrofit endpoints for user authentication, status, content enrolment and the
 * catalogue; each method returns an unexecuted Call that the caller must run with execute or
 * enqueue. Retrofit fills path placeholders from the annotated parameters and URL-encodes them.
 * Because every path starts with a slash, it resolves against the host root of the base URL, and
 * any path in the base URL is dropped.
 */
package com.obvotec.agylia.agylia.reachcore

import com.obvotec.agylia.agylia.reachcore.DataObjects.AuthenticationRequest
import com.obvotec.agylia.agylia.reachcore.DataObjects.AuthenticationResult
import com.obvotec.agylia.agylia.reachcore.DataObjects.ContentEnrolment.ContentEnrolmentRequest
import com.obvotec.agylia.agylia.reachcore.DataObjects.ContentEnrolment.ContentEnrolmentResponse
import com.obvotec.agylia.agylia.reachcore.DataObjects.UserStatusResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface ReachApi {

    @Headers("Accept: application/json")
    @POST("/api/v3/users/{userid}/authenticate")
    fun authenticateCall(@Path("userid") username: String, @Body request: AuthenticationRequest): Call<AuthenticationResult>

    @Headers("Accept: application/json")
    @GET("/api/v4/users/{userId}/status")
    fun userStatusCall(@Path("userId") userId: String) : Call<UserStatusResponse>

    @Headers("Accept: application/json", "X-Signature: {signature}")
    @POST("/api/v4/users/{userId}/content/{contentId}/enrollment")
    fun contentEnrolmentCall(@Path("userId") userId: String, @Path("contentId") contentId: String , @Body request: ContentEnrolmentRequest) : Call<ContentEnrolmentResponse>

    /**
     * Returns the raw ResponseBody, so the caller parses it itself and must close it to release
     * the connection.
     */
    @Headers("Accept: application/json", "x-signature: {signature}")
    @GET("/api/v3/users/{userid}/catalogue")
    fun getCatalogue(@Path("userid") userName: String): Call<ResponseBody>

    /**
     * Call<Void> discards any body; only the status code and headers reach the caller.
     */
    @Headers("Accept: application/json", "X-Signature: {signature}")
    @GET("/api/v4/users/{userId}/content/{contentId}")
    fun getCatalogueEntry(@Path("userId") userId: String, @Path("contentId") contentId: String ): Call<Void>
}
