package com.obvotec.agylia.agylia.Auth

import java.io.Serializable

/**
 * The tokens the SSO sign-in page's redirect gives. Implements Serializable, so any added property
 * must also be serializable.
 */
class AuthenticationActivityResult : Serializable {
    var accessToken: String? = null
    var jsonWebToken: String? = null
}
