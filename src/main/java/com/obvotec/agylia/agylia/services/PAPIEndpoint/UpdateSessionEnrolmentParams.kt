/*
 * Carries the uid, ref and status for a session enrolment change, with getters that turn null into
 * an empty string.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint

import com.google.gson.annotations.SerializedName

data class UpdateSessionEnrolmentParams(
    @SerializedName("uid") private val _userId: String?,
    @SerializedName("ref") private val _sessionId: String?,
    @SerializedName("status") private val _status: String?) {

    /**
     * These are the two status strings for enrol and unenrol, but status itself is unchecked text.
     */
    companion object {
        const val ENROL_STATUS = "Enrolled"
        const val UNENROL_STATUS = "NotEnrolled"
    }

    val userId: String
        get() {
            return _userId ?: ""
        }

    val sessionId: String
        get() {
            return _sessionId ?: ""
        }

    val status: String
        get() {
            return _status ?: ""
        }
}
