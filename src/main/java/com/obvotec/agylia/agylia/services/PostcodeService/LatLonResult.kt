/*
 * Gson target for reverse lookups: a nullable list of matches plus a status.
 */
package com.obvotec.agylia.agylia.services.PostcodeService

import java.util.ArrayList

class LatLonResult {
    var result : ArrayList<PostcodeData>? = null
    var status: String = ""
}
