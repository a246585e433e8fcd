package com.obvotec.agylia.agylia.approvals

import java.io.Serializable
import java.util.Date

/**
 * One approval request as approvals/ReadApprovals returns it. status is "Pending", "Approved" or
 * "Rejected"; content_ref is the item it is about.
 */
class Approval : Serializable {
    var key: String? = null
    var title: String? = null
    var type: String? = null
    var content_type: String? = null
    var content_ref: String? = null
    var user_name: String? = null
    var date: Date? = null
    var status: String? = null
}
