package com.obvotec.agylia.agylia.services.PAPIEndpoint

/**
 * Body that contains the UserId to be sent to the API for a user password reset.
 */
class ResetUserPasswordBody(uid: String) {
    inner class Body(uid: String) {
        var uid: String = uid
    }

    /**
     * The uid is sent unchanged, and empty input gets no fallback.
     */
    internal var params: Body = Body(uid)
}
