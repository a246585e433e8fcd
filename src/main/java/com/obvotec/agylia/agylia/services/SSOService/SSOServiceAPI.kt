/*
 * Retrofit endpoint that fetches the user profile, sending the token as the Authorization header.
 */
package com.obvotec.agylia.agylia.services.SSOService

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

interface SSOServiceAPI {
    @GET("/userinfo/")
    fun getProfileInfoCall(@Header("Authorization") token: String): Call<SSOUser>
}
