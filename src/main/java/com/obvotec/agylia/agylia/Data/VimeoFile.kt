package com.obvotec.agylia.agylia.Data

import android.util.Log

class VimeoFile {
    var public_name: String? = null
    var size_short: String? = null
    var link: String? = null
    var md5: String? = null
    /**
     * Returns whole megabytes, with the fraction dropped. "1,024.7" becomes 1024, and "450MB"
     * becomes 450. Commas stay removed from size_short afterwards. A null size_short throws.
     */
    fun getsize(): Long {
        Log.d("VIM","size: $size_short")
        size_short=size_short?.replace(",", "")
        return if (size_short!!.contains(".")) size_short!!.split(".")[0]
            .toLong() else size_short!!.replace("MB", "").toLong()
    }
}
