/*
 * Declares two POST endpoints at the discovered host's root. Each takes a raw body plus an
 * Authorization header, and Gson converts each JSON reply.
 */
package com.obvotec.agylia.agylia.services.AuthenticatorService

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface AuthenticatorServiceAPI{

    @POST("/ValidateCredentials")
    fun authUserCall(@Header("Authorization") authorization: String, @Body body: RequestBody): Call<AuthResponse>

    @POST("/SignIn")
    fun SignInCall(@Header("Authorization") authorization: String, @Body body: RequestBody): Call<SignInResponse>

}
