package com.obvotec.agylia.agylia.services.preference

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.services.DiscoverableService

import retrofit2.Callback

/**
 * Reaches the "preferences" service from the Consul catalog. Without an argument it works for the
 * running application.
 */
class PreferenceAPIManager(application: AgyliaApplication = AgyliaApplication.getInstance()!!)
    : DiscoverableService<PreferenceAPI>(application, PreferenceAPI::class.java) {

    override fun getServiceName(): String {
        return "preferences"
    }

    fun listPreferences(user: String, callback: Callback<ArrayList<ListPreferenceResponse>>) {
        getService { it.listPreferences(user).enqueue(callback) }
    }

    fun getPreference(user: String, type: String, callback: Callback<PreferenceResponse>) {
        getService { it.getPreference(user, type).enqueue(callback) }
    }

    fun setPreference(user: String, type: String, content: String, callback: Callback<Void>) {
        getService { it.setPreference(user, type, content).enqueue(callback) }
    }
}
