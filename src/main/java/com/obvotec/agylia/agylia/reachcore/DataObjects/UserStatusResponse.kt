/*
 * Response of userStatusCall; status stays null if the key is absent.
 */
package com.obvotec.agylia.agylia.reachcore.DataObjects

import com.google.gson.annotations.SerializedName

class UserStatusResponse {
    @SerializedName("status")
    var status: UserStatusResponseType? = null
}
