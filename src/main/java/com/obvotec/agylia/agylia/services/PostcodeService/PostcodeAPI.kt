/*
 * Retrofit endpoints for postcode lookup by path segment and reverse lookup by lon/lat query, both
 * asking for JSON.
 */
package com.obvotec.agylia.agylia.services.PostcodeService

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query

interface PostcodeAPI {
    @Headers("Accept: application/json")
    @GET("postcodes/{postcode}")
    fun lookUpPostcode(@Path("postcode") postcode: String): Call<PostcodeResult>

    /**
     * The leading slash resolves the path from the host root.
     */
    @Headers("Accept: application/json")
    @GET("/postcodes/")
    fun lookUpLatLon(
            @Query("lon") lon: String,
            @Query("lat") lat: String
    ) : Call<LatLonResult>

}
