/*
 * Body sent by contentEnrolmentCall, carrying only a nullable requested Status.
 */
package com.obvotec.agylia.agylia.reachcore.DataObjects.ContentEnrolment

class ContentEnrolmentRequest {
    var Status: ContentEnrolmentRequestType? = null
}
