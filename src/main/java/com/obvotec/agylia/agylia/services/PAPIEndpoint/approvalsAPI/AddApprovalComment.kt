/*
 * Holds three parts that the caller builds: ref and scope in Params, the comment text with the
 * commenter's ref and name, and the approval's key, title, type and content type. The constructor
 * stores each part unchanged.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint.approvalsAPI

/**
 * Request body for adding a comment to an approval.
 */

class AddApprovalComment (params: Params, comment: Comment,
                          approval: Approval) {

    var params: Params

    var comment: Comment

    var approval: Approval

    /**
     * This has the same shape as AcceptApprovalBody.Params but is a separate type, so the two
     * cannot be swapped for each other.
     */
    class Params(ref: String, scope: String) {
        var ref: String = ref
        var scope: String = scope
    }

    class Comment(value: String, commenter_ref: String, commenter_name: String) {
        var value: String = value
        var commenter_ref: String =commenter_ref
        var commenter_name: String = commenter_name
    }

    /**
     * Because this class is declared here, the constructor's Approval parameter resolves to it and
     * not to the approvals package type.
     */
    class Approval(key: String, title: String, type: String, content_type: String) {
        var key: String = key
        var title: String = title
        var type: String = type
        var content_type: String = content_type
    }

    init {
        this.params = params
        this.comment = comment
        this.approval = approval
    }
}
