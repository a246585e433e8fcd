package com.obvotec.agylia.agylia.services.ecomsService

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.services.DiscoverableService

/**
 * Finds the "e-commerce" service in the Consul catalog; its host is then kept in
 * application.services["e-commerce"] for EcomService.
 */
class EcomEndpoint(application: AgyliaApplication) : DiscoverableService<EcomAPI>(application, EcomAPI::class.java) {

    override fun getServiceName(): String {
        return "e-commerce"
    }

    fun GetEcomService() {
        getService { }
    }
}
