package com.obvotec.agylia.agylia.services.ConfigServices

import android.app.Activity

import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.obvotec.agylia.agylia.Data.Application.ApplicationService
import com.obvotec.agylia.agylia.Data.Application.ApplicationTheme
import com.obvotec.agylia.agylia.Util.Logger

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reads the app's scope, theme and settings and its services from Consul through
 * ConsulAPIManager, and hands each parsed answer to the ConsulServiceCallback. Failures are only
 * logged, so the callback hears nothing for them.
 */
class ConsulService(activity: Activity, appName: String) {

    private val manager = ConsulAPIManager(appName, activity)

    fun getScope(callback: ConsulServiceCallback) {
        manager.getScope(answer("scope") { callback.fetchedScope(it) })
    }

    fun getConsulTheme(callback: ConsulServiceCallback) {
        manager.getTheme(answer("theme") { callback.fetchedTheme(it) })
    }

    fun getConsulConfig(callback: ConsulServiceCallback) {
        manager.getConfig(answer("settings") { callback.fetchedConfig(it) })
    }

    /**
     * The platform API's service entries tagged with the scope's environment.
     */
    fun getCCR(callback: ConsulServiceCallback, env: String?) {
        manager.getCCR("papi", env ?: "", answer("services") { callback.fetchedService(it) })
    }

    private fun <T> answer(what: String, deliver: (T) -> Unit) = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            if (response.isSuccessful && body != null) deliver(body)
            else Logger.getInstance().createFlurryLog("ConsulService", "Fetching $what unsuccessful: " + response.message())
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            Logger.getInstance().createFlurryLog("ConsulService", "Fetching $what failed: " + t.message)
        }
    }
}
