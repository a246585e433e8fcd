/*
 * Gson serializes this as {"params":{"username":…,"password":…}} for ValidateCredentials.
 */
package com.obvotec.agylia.agylia.services.AuthenticatorService

class AuthCallBody (userName: String, password: String){
    var params: AuthCallBody.Body = Body(userName, password)
    inner class Body (var username: String, var password: String)
}
