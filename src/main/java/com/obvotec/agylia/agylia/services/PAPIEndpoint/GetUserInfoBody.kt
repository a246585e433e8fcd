package com.obvotec.agylia.agylia.services.PAPIEndpoint

/**
 * Body submitted to the getUserInfo API endpoint to return a user's profile.
 */
class GetUserInfoBody(uid: String) {
    inner class Body(uid: String) {
        var uid: String = uid
    }

    /**
     * Unlike GetCatalogueBody, this has no fallback, so an empty uid is sent as given.
     */
    internal var params: Body = Body(uid)
}
