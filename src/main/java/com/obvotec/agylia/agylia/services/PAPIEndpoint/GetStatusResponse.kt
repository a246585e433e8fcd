package com.obvotec.agylia.agylia.services.PAPIEndpoint

/**
 * Answer of status/{status}: the state the server reports for it.
 */
class GetStatusResponse {
    var status: String = ""
}
