/*
 * Holds the status and user id that Gson parses from a ValidateCredentials reply.
 */
package com.obvotec.agylia.agylia.services.AuthenticatorService

class AuthResponse(status: String, userId: String) {
    var status: String = status
        internal set
    internal var userId: String = userId

}
