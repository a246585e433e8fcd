/*
 * Response body of authenticateCall; each flag is a nullable Boolean, so an absent field stays
 * null, not false.
 */
package com.obvotec.agylia.agylia.reachcore.DataObjects

import java.io.Serializable

class AuthenticationResult : Serializable {
    var Result: String? = null
    var AreCredentialsValid: Boolean? = null
    var IsAccountLocked: Boolean? = null
    var RequiresApproval: Boolean? = null
    var RequiresNewPassword: Boolean? = null
}
