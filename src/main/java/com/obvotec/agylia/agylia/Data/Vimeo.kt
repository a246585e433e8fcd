/*
 * Gson model where the JSON files array fills file, which stays null when absent.
 */
package com.obvotec.agylia.agylia.Data

import com.google.gson.annotations.SerializedName

class Vimeo {
    @SerializedName("files")
    var file: ArrayList<VimeoFile>?=null
}
