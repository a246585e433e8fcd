/*
 * Retrofit declarations for Consul: a catalog lookup of service instances by name, and key-value
 * reads of one app's theme, settings and scope. Each method returns an unstarted Call that
 * ConsulAPIManager enqueues, with Gson decoding the body.
 */
package com.obvotec.agylia.agylia.services.ConfigServices

import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.obvotec.agylia.agylia.Data.Application.ApplicationService
import com.obvotec.agylia.agylia.Data.Application.ApplicationTheme
import com.obvotec.agylia.agylia.Data.TaskService

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query

interface ConsulAPI {

    /**
     * AddHeaderInterceptor sets X-Consul-Token with header(), which replaces this value on every
     * request.
     */
    @Headers("Accept: application/json", "X-Consul-Token: {signature}")
    @GET("/v1/catalog/service/{service}")
    fun getServices(@Path("service") service: String, @Query("tag") tag: String): Call<List<ApplicationService>>

    /**
     * raw=true makes Consul return the stored value itself rather than its metadata wrapper, so
     * Gson reads the JSON directly.
     */
    @Headers("Accept: application/json", "X-Consul-Token: {signature}")
    @GET("/v1/kv/app/{app}/theme?raw=true")
    fun getTheme(@Path("app") app: String): Call<ApplicationTheme>

    @Headers("Accept: application/json", "X-Consul-Token: {signature}")
    @GET("/v1/kv/app/{app}/settings?raw=true")
    fun getConfig(@Path("app") app: String): Call<ApplicationConfig>

    @Headers("Accept: application/json", "X-Consul-Token: {signature}")
    @GET("/v1/kv/app/{app}/scope?raw=true")
    fun getScope(@Path("app") app: String): Call<ApplicationScope>

    /**
     * Sends its argument as the tasks query key despite the parameter name; the token still comes
     * from the interceptor.
     */
    @GET("/v1/catalog/service/{service}")
    fun getTaskServices(@Path("service") service: String, @Query("tasks") tag: String): Call<TaskService>

}
