/*
 * Keeps ref and scope as its own fields and also as a Params copy built in init. Changing one copy
 * later does not update the other.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint.approvalsAPI

/**
 * Request body for reading approvals.
 */
class ReadApprovalsBody (ref: String, scope: String) {
    var ref: String = ref
    var scope: String = scope
    var params: Params
    class Params(ref: String, scope: String) {
        var ref: String = ref
        var scope: String = scope
    }
    init {
        this.params = Params(ref, scope)
    }
}
