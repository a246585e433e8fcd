/*
 * Enrolment states for the status field of ContentEnrolmentResponse; the wire names carry an
 * Enrollment prefix that the constants drop, so EnrollmentPendingUserApproval maps to
 * PENDING_USER_APPROVAL.
 */
package com.obvotec.agylia.agylia.reachcore.DataObjects.ContentEnrolment

import com.google.gson.annotations.SerializedName

enum class ContentEnrolmentResponseType {
    @SerializedName("Unknown")
    UNKNOWN,

    @SerializedName("NotEnrolled")
    NOTENROLLED,

    @SerializedName("EnrollmentPendingUserApproval")
    PENDING_USER_APPROVAL,

    @SerializedName("EnrollmentPendingApproverApproval")
    PENDING_APPROVER_APPROVAL,

    @SerializedName("Enrolled")
    ENROLLED,

    @SerializedName("EnrollmentPendingSecondLevelApproval")
    PENDING_SECOND_LEVEL_APPROVAL,
}
