package com.obvotec.agylia.agylia.services.ecomsService

import com.obvotec.agylia.agylia.BaseActivity
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64

import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Asks the e-commerce service at endpoint (a host name) whether a user holds a licence for an
 * item. Only the service's answer can grant access; with no known endpoint nothing is asked and
 * the callback hears nothing, so access stays as the caller set it.
 */
class EcomService(private val credentials: String, private val endpoint: String, private val activity: BaseActivity) {

    fun checkHasLicence(uid: String, itemId: String, callback: Callback<HasLicence>) {
        if (endpoint.isEmpty()) return
        val api = Retrofit.Builder()
                .baseUrl("https://$endpoint/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(EcomAPI::class.java)
        val body = hashMapOf<String, Any>("params" to hashMapOf("uid" to uid, "ref" to itemId))
        api.hasLicence("Basic " + Base64.encodeBase64String(credentials.toByteArray()), body).enqueue(callback)
    }
}
