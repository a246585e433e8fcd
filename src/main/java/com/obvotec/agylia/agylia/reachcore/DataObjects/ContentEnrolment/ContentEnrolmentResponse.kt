/*
 * contentEnrolmentCall response: the inherited ResultType plus its own status field, read from the
 * status key.
 */
package com.obvotec.agylia.agylia.reachcore.DataObjects.ContentEnrolment

import com.google.gson.annotations.SerializedName

class ContentEnrolmentResponse : EnrolmentResponse() {

    @SerializedName("status")
    var status: ContentEnrolmentResponseType? = null

}
