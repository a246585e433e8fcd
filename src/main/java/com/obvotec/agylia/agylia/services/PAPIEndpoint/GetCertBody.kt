package com.obvotec.agylia.agylia.services.PAPIEndpoint

/**
 * Body submitted to the getLearnerCertificate API endpoint to get a learner certificate.
 */
class GetCertBody(uid: String, ref: String) {
    inner class Body(uid: String, ref: String) {
        var uid: String = uid
        var ref: String = ref
    }

    internal
    var params: Body

    init {
        // An empty uid becomes "AppUser", as in GetCatalogueBody. ref passes through unchanged,
        // even when empty.
        val userId = if (uid.isEmpty()) { "AppUser" } else { uid }
        params = Body(userId, ref)
    }
}
