package com.obvotec.agylia.agylia.services.ecomsService

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The e-commerce service: whether a user holds a licence for an item.
 */
interface EcomAPI {
    @POST("HasLicence")
    fun hasLicence(
            @Header("Authorization") authToken: String,
            @Body body: HashMap<String, Any>
    ): Call<HasLicence>
}
