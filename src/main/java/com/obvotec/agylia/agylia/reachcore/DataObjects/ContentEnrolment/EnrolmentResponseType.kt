/*
 * Values of the ResultType key in EnrolmentResponse; unlike EnrolmentStatus, it has no NotRequired
 * or user-approval state, and it adds Unenrolled and NoSeatsAvailable.
 */
package com.obvotec.agylia.agylia.reachcore.DataObjects.ContentEnrolment

import com.google.gson.annotations.SerializedName

enum class EnrolmentResponseType {
    @SerializedName("Unknown")
    UNKNOWN,

    @SerializedName("Enrolled")
    ENROLLED,

    @SerializedName("PendingAdminApproval")
    PENDING_ADMIN_APPROVAL,

    @SerializedName("PendingSecondLevelApproval")
    PENDING_SECOND_LEVEL_APPROVAL,

    @SerializedName("Unenrolled")
    UNENROLLED,

    @SerializedName("NoSeatsAvailable")
    NO_SEATS_AVAILABLE,
}
