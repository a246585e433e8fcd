/*
 * Open base whose type field comes from the ResultType key; ContentEnrolmentResponse extends it.
 */
package com.obvotec.agylia.agylia.reachcore.DataObjects.ContentEnrolment

import com.google.gson.annotations.SerializedName

open class EnrolmentResponse {
    @SerializedName("ResultType")
    var type: EnrolmentResponseType? = null

}
