package com.obvotec.agylia.agylia.services.PAPIEndpoint

/**
 * Body submitted to the getCatalogue API endpoint to get the user's catalogue of available content.
 */
class GetCatalogueBody(uid: String) {
    inner class Body(uid: String) {
        var uid: String = uid
    }

    internal
    var params: Body

    init {
        // An empty uid is replaced with "AppUser", so this request never carries an empty uid.
        val userId = if (uid.isEmpty()) { "AppUser" } else { uid }
        params = Body(userId)
    }
}
