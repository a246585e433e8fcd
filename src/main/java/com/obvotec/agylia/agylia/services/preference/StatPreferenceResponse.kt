/*
 * Plain holder for preference stat fields, each defaulting to an empty string.
 */
package com.obvotec.agylia.agylia.services.preference

class StatPreferenceResponse {
    var hash: String = ""
    var contentType: String = ""
    var contentLength: String = ""
    var type: String = ""
    var timestamp: String = ""
}
