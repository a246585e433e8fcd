/*
 * Enrolment states keyed by their wire names; compared with ContentEnrolmentResponseType, the
 * pending names drop the Enrollment prefix, and NOT_REQUIRED and PENDING_ADMIN_APPROVAL appear
 * here.
 */
package com.obvotec.agylia.agylia.reachcore.DataObjects.ContentEnrolment

import com.google.gson.annotations.SerializedName

enum class EnrolmentStatus {
    @SerializedName("Unknown")
    UNKNOWN,

    @SerializedName("NotRequired")
    NOT_REQUIRED,

    @SerializedName("NotEnrolled")
    NOT_ENROLLED,

    @SerializedName("PendingAdminApproval")
    PENDING_ADMIN_APPROVAL,

    @SerializedName("PendingSecondLevelApproval")
    PENDING_SECOND_LEVEL_APPROVAL,

    @SerializedName("PendingUserApproval")
    PENDING_USER_APPROVAL,

    @SerializedName("Enrolled")
    ENROLLED,
}
