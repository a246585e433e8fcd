/*
 * Wraps the username and platform in a params object, giving the JSON body for SignIn.
 */
package com.obvotec.agylia.agylia.services.AuthenticatorService

class SignInCallBody(username: String, platform: String) {
    internal var params: SignInCallBody.Body = Body(username, platform)

    inner class Body(var username: String, var platform: String)
}
