package com.obvotec.agylia.agylia.services.PAPIEndpoint

/**
 * Body submitted to the updateItemStatus API endpoint to update the status of content.
 */
class UpdateItemBody(uid: String, itemId: String, status: String) {
    inner class Body(uid: String, ref: String, status: String) {
        var uid: String = uid
        var ref: String = ref
        var status: String = status
    }

    internal
    /**
     * itemId is sent under the JSON key ref, not itemId.
     */
    var params: Body = Body(uid, itemId, status)
}
