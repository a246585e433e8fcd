/*
 * Serializable holder of four authentication settings: client, client id, domain and connection.
 */
package com.obvotec.agylia.agylia.Auth

import java.io.Serializable

class AuthenticationActivitySetup(var client: String, var clientId: String, var domain: String, var connection: String) : Serializable
