package com.obvotec.agylia.agylia.Data

import android.util.Log

class VimeoFile {
    var public_name: String? = null
    var size_short: String? = null
    var link: String? = null
    var md5: String? = null
    /**
     * Returns the size in megabytes, fraction kept. "1,024.7" becomes 1024.7, and "450MB"
     * becomes 450.0. Commas stay removed from size_short afterwards. A null size_short throws.
     */
    fun getsize(): Double {
        Log.d("VIM","size: $size_short")
        size_short=size_short?.replace(",", "")
        return size_short!!.replace("MB", "").toDouble()
    }
}
