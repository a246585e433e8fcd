/*
 * Gson model of an attachment, where each field also accepts an alternate JSON key.
 */
package com.obvotec.agylia.agylia.Data

import com.google.gson.annotations.SerializedName

class Attachment {
    @SerializedName(value = "name", alternate = ["filename"])
    var filename: String =""
    @SerializedName(value = "launchPath", alternate = ["id"])
    var launchPath:String = ""
}
