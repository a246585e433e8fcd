/*
 * Account states returned by userStatusCall; each constant name matches its serialized name
 * exactly.
 */
package com.obvotec.agylia.agylia.reachcore.DataObjects

import com.google.gson.annotations.SerializedName

enum class UserStatusResponseType {
    @SerializedName("Active")
    Active,
    @SerializedName("Inactive")
    Inactive,
    @SerializedName("NotFound")
    NotFound,
}
