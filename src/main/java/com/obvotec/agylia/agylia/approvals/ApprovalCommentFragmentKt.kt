/*
 * Declares file-private argument keys for an approval and a state.
 */
package com.obvotec.agylia.agylia.approvals

private const val ARG_PARAM1 = "approval"
private const val ARG_PARAM2 = "state"
