/*
 * The constructor wraps ref and scope in a nested Params object and keeps the given approval as it
 * is.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint.approvalsAPI

import com.obvotec.agylia.agylia.approvals.Approval

/**
 * Request body for accepting an approval, with an optional comment.
 */

class AcceptApprovalBody ( ref: String, scope: String,
                           approval: Approval) {

    var params: Params = Params(ref, scope)
    /**
     * Starts as null and is set only when a comment is attached, so any code that reads it must
     * allow for null.
     */
    var comment: Comment? = null
    /**
     * This is the Approval type imported from the approvals package, not the nested Approval class
     * declared in AddApprovalComment.
     */
    var approval: Approval = approval

    class Params(ref: String, scope: String) {
        var ref: String = ref
        var scope: String = scope
    }
    class Comment(value: String, commenter_ref: String, commenter_name: String) {
        var value: String = value
        var commenter_ref: String = commenter_ref
        var commenter_name: String = commenter_name
    }
}
