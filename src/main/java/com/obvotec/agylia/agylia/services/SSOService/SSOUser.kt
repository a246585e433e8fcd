/*
 * Gson target for the userinfo profile response. Fields map to JSON keys by name, except
 * isEmail_verified, which is read from "email_verified". Non-null String fields default to empty,
 * so absent keys leave them blank.
 */
package com.obvotec.agylia.agylia.services.SSOService

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class SSOUser {
    /**
     * Private with hand-written accessors; Gson still fills it from a "UPN" key through
     * reflection, separately from upn.
     */
    private var UPN:String? = null
    var clientID:String? = null
    var created_at:String? = null
    private var sAMAccountName:String? = null
    @SerializedName("email_verified") var isEmail_verified:Boolean = false
    var sub:String? = null
    var updated_at:String? = null
    var upn:String? = null
    var user_id:String? = null

    var identities: ArrayList<Any> = arrayListOf<Any>()
    var given_name:String = ""
    var family_name:String = ""
    var nickname:String = ""
    var preferred_username:String = ""
    var name:String = ""
    var picture:String = ""
    var birthdate:String = ""
    var email:String = ""

    fun getUPN(): String? {
        return UPN
    }

    fun setUPN(UPN: String) {
        this.UPN = UPN
    }

    fun getsAMAccountName(): String? {
        return sAMAccountName
    }

    fun setsAMAccountName(sAMAccountName: String) {
        this.sAMAccountName = sAMAccountName
    }

}
