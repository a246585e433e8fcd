/*
 * Describes the catalog lookup that returns every registered instance of a named service, each
 * mapped by Gson from capitalized JSON keys.
 */
package com.obvotec.agylia.agylia.services

import com.google.gson.annotations.SerializedName

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface DiscoverableServiceApi {

    @GET("/v1/catalog/service/{name}")
    fun findService(@Path("name") name: String): Call<ArrayList<DiscoverableServiceApi.ServiceResponse>>

    class ServiceResponse {
        @SerializedName("ServiceID")
        internal var serviceID: String = ""

        @SerializedName("ServiceName")
        internal var serviceName: String = ""

        @SerializedName("ServicePort")
        internal var servicePort: String = ""

        // Used alone as the host of the base URL.
        @SerializedName("ServiceAddress")
        var serviceAddress: String = ""

        // Matched against the app's environment to choose among instances.
        @SerializedName("ServiceTags")
        internal var tags: ArrayList<String> = arrayListOf<String>()
    }
}
