/*
 * Top-level comment list and adapter shared by every ApprovalCommentsFragment instance.
 */
package com.obvotec.agylia.agylia.approvals

var adapter: CommentsAdaptor?  = null
var approvalComments : ArrayList<ApprovalComment> = arrayListOf<ApprovalComment>()
