/*
 * Holds the uid and ref of an event-interest request, with getters that return an empty string in
 * place of null.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint

import com.google.gson.annotations.SerializedName

data class RegisterEventInterestBodyParams(
    @SerializedName("uid") private val _userId: String?,
    @SerializedName("ref") private val _eventId: String?) {

    /**
     * Gson reads and writes the private fields, so these getters only shield Kotlin callers from
     * null.
     */
    val userId: String
        get() {
            return _userId ?: ""
        }

    val eventId: String
        get() {
            return _eventId ?: ""
        }
}
