package com.obvotec.agylia.agylia.approvals

import java.io.Serializable
import java.util.Date

/**
 * One comment on an approval, as approvals/ReadComments returns it.
 */
class ApprovalComment : Serializable {
    var value: String? = null
    var commenter_ref: String? = null
    var commenter_name: String? = null
    var date: Date? = null
}
