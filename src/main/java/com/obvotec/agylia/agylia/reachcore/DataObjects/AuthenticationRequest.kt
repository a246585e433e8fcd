package com.obvotec.agylia.agylia.reachcore.DataObjects

import java.io.Serializable

/**
 * Body of the authenticate call. As in AuthenticationResult, Gson sends the capitalised name as
 * it is.
 */
class AuthenticationRequest(var Password: String? = null) : Serializable
