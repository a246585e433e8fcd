/*
 * Wraps a Params object that the caller builds. The constructor stores that same instance, so
 * later changes the caller makes to it show up in the body.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint.approvalsAPI

/**
 * Request body for reading approval comments.
 */
class ReadCommentsBody (params: Params) {
    var params: Params

    class Params(ref: String, scope: String) {
        var ref: String = ref
        var scope: String = scope
    }
    init {
        this.params = params
    }
}
