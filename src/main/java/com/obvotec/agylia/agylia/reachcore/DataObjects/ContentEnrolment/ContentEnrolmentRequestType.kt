/*
 * Offers one requested state, serialized as Enrolled in the request body.
 */
package com.obvotec.agylia.agylia.reachcore.DataObjects.ContentEnrolment

import com.google.gson.annotations.SerializedName

enum class ContentEnrolmentRequestType {
    @SerializedName("Enrolled")
    Enrolled
}
