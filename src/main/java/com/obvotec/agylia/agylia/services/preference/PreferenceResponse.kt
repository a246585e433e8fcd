package com.obvotec.agylia.agylia.services.preference

/**
 * One preference document; content is Base64 text.
 */
class PreferenceResponse {
    var type: String = ""
    var timestamp: String = ""
    var content: String = ""
}
