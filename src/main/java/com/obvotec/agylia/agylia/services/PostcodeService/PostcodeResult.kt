/*
 * Gson target for a postcode lookup; the JSON "result" object fills results.
 */
package com.obvotec.agylia.agylia.services.PostcodeService

import com.google.gson.annotations.SerializedName

class PostcodeResult {
    var status : Int = 0
        @SerializedName("result")
    var results : PostcodeData = PostcodeData()

}
