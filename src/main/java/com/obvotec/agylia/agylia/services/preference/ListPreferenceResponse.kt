package com.obvotec.agylia.agylia.services.preference

/**
 * One entry of a user's preference list: its type and when it was last stored.
 */
class ListPreferenceResponse {
    var type: String = ""
    var timestamp: String = ""
}
