/*
 * Resolves a service's host through a Consul catalog lookup, builds a Retrofit client for it and
 * passes that client to a closure. Subclasses supply the service name and the API interface class.
 * getService first reuses this instance's client, then an address cached in the application's
 * shared services map, and only then queries the catalog. The chosen address goes into that shared
 * map, so later instances skip the lookup. Lookup failures are only logged, and the closure is not
 * run.
 */
package com.obvotec.agylia.agylia.services

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.Logger
import com.facebook.stetho.okhttp3.StethoInterceptor

import java.net.URL
import java.util.concurrent.TimeUnit

import kotlin.io.use

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

abstract class DiscoverableService<API> protected constructor(protected val application: AgyliaApplication, private val klass: Class<API>) {
    private var api: API? = null

    /**
     * Runs the closure synchronously when a client or a cached address exists; otherwise it runs
     * later on the lookup's callback thread.
     */
    protected fun getService(callback: (API) -> Unit) {
        // This return leaves getService, not only the let block.
        api?.let { callback(it); return }

        val serviceName = getServiceName()

        if (application.services.containsKey(serviceName)) {
            api = buildAPI(application.services[serviceName]!!)
            callback(api!!)
            return
        }

        findService(object : Callback<ArrayList<DiscoverableServiceApi.ServiceResponse>> {
            override fun onResponse(call: Call<ArrayList<DiscoverableServiceApi.ServiceResponse>>, response: Response<ArrayList<DiscoverableServiceApi.ServiceResponse>>) {
                // A service with no registered instances is answered with an empty list.
                if (response.isSuccessful && response.body()!!.isNotEmpty()) {
                    // By default choose first Service Address
                    var currentEnvironment = application.applicationScope?.env
                    // Starts with the first instance, and the loop lets the last instance tagged
                    // with the current environment win. For example, with dev-host tagged dev,
                    // prod-host tagged prod and env prod, prod-host is chosen. With no match or a
                    // null env, the first instance stays.
                    var serviceAddress = response.body()!![0].serviceAddress
                    for (service in response.body()!!) {
                        if (service.tags.contains(currentEnvironment)) {
                            serviceAddress = service.serviceAddress
                        }
                    }
                    // Only the address is cached here: this client is not kept in the api field,
                    // so the next getService builds one from the map.
                    application.services[serviceName] = serviceAddress
                    val api = buildAPI(application.services[serviceName]!!)
                    callback(api)
                } else {
                    Logger.getInstance().createFlurryLog("DiscoverableServiceManager", ("Fetched Resources unSuccessful: " + response.message()))
                }
            }

            override fun onFailure(call: Call<ArrayList<DiscoverableServiceApi.ServiceResponse>>, t: Throwable) {
                Logger.getInstance().createFlurryLog("DiscoverableServiceManager", ("Fetched Resources failed: " + t.message))
            }
        })
    }

    /**
     * Scalars is registered before Gson, so string and primitive bodies are read as plain text and
     * everything else goes through Gson.
     */
    private fun buildAPI(hostname: String): API {
        val httpClient = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addNetworkInterceptor(StethoInterceptor())
                .addInterceptor({ chain ->
                    val request = chain.request()
                    val response = chain.proceed(request)

                    // Unsuccessful responses are logged but returned unchanged, so callers still
                    // receive them in onResponse.
                    if(!response.isSuccessful) {
                        Logger.getInstance().createFlurryLog("DiscoverableService",
                                "Unsuccessful call to: ${request.url()} ${response.message()}")
                    }

                    response
                })
                .build()
        return Retrofit.Builder()
                .baseUrl("https://" + hostname + "/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build()
                .create(klass)
    }

    /**
     * The interceptor fetches the token with a blocking download on every catalog request. Because
     * the call is enqueued, this runs on an OkHttp worker thread, and an IO error there reaches
     * onFailure.
     */
    private fun findService(callback: Callback<ArrayList<DiscoverableServiceApi.ServiceResponse>>): Call<ArrayList<DiscoverableServiceApi.ServiceResponse>> {
        //Catch all http traffic
        var httpClient = OkHttpClient.Builder()
                .addNetworkInterceptor(StethoInterceptor())
                .addInterceptor({ chain ->
                    val original = chain.request()
                    // Add header
                    chain.proceed(original.newBuilder().header("X-Consul-Token", getBaseToken(application.applicationContext.getString(R.string.aws_token_name))).build())
                })
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()

        // Build and execute API call
        var call = Retrofit.Builder()
                .baseUrl("https://consul.backbone.example")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build()
                .create(DiscoverableServiceApi::class.java)
                .findService(getServiceName())

        call.enqueue(callback)
        return call
    }

    protected abstract fun getServiceName(): String

    /**
     * Reads the whole remote text and closes the stream, throwing on network errors.
     */
    fun getBaseToken(tokenName: String) =
            URL("https://s3-eu-west-1.amazonaws.com/app-tokens/" + tokenName).openStream().bufferedReader().use { it.readText() }
}
