package com.obvotec.agylia.agylia.services.PAPIEndpoint

/**
 * Body submitted to the registerDevice API endpoint to register the device and its token.
 */
class RegisterDeviceBody(platform: String, name: String, uid: String, token: String) {
    /**
     * All four values are sent inside params as given. An empty uid gets no fallback.
     */
    inner class Body(platform: String, name: String, uid: String, token: String) {
        var platform: String  = platform
        var name: String      = name
        var uid:String        = uid
        var token:String      = token
    }

    var params:Body       = Body(platform, name, uid, token)
}
