package com.obvotec.agylia.agylia.services.PAPIEndpoint

/**
 * Body submitted to the getAttachments API endpoint to get the files attached to an item.
 */

class GetAttachmentsBody(ref: String) {
    /**
     * The item reference is the only field sent inside params.
     */
    inner class Body(ref: String) {
        var ref: String = ref
    }

    internal
    var params: Body = Body(ref)

}
