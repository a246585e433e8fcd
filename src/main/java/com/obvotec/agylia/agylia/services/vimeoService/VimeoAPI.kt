/*
 * Retrofit interface that fetches metadata for one Vimeo video by its reference, asking for JSON.
 */
package com.obvotec.agylia.agylia.services.vimeoService

import com.obvotec.agylia.agylia.Data.Vimeo
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path

interface VimeoAPI {
    @Headers("Accept: application/json", "X-Consul-Token: {signature}")
    @GET("videos/{ref}")
    fun getVideoInfo(@Path("ref") ref: String): Call<Vimeo>
}
