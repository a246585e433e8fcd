package com.obvotec.agylia.agylia.services.preference

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * A user's stored preferences, one document per type (such as "likes" or "bookmarks").
 */
interface PreferenceAPI {
    @GET("preferences/{user}")
    fun listPreferences(@Path("user") user: String): Call<ArrayList<ListPreferenceResponse>>

    @GET("preferences/{user}/{type}")
    fun getPreference(@Path("user") user: String, @Path("type") type: String): Call<PreferenceResponse>

    /**
     * The content is sent as plain text, as given.
     */
    @PUT("preferences/{user}/{type}")
    fun setPreference(@Path("user") user: String, @Path("type") type: String, @Body content: String): Call<Void>
}
