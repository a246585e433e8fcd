package com.obvotec.agylia.agylia.CustomUi

import android.os.SystemClock
import android.view.View

// Drops clicks that arrive within defaultInterval milliseconds of the last accepted one
class SafeClickListener(private var defaultInterval: Int = 1000,private val onSafeClick: (View) -> Unit): View.OnClickListener {
    /**
     * Zero lets the first click through, since elapsed time since boot is normally well past the
     * interval.
     */
    private var lastTimeClicked: Long = 0
    override fun onClick(v: View) {
        // elapsedRealtime is monotonic, so wall-clock changes cannot open or close the window.
        if(SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval){
            return
        }
        // Only accepted clicks restart the window; dropped clicks do not extend it.
        lastTimeClicked = SystemClock.elapsedRealtime()
        onSafeClick(v)
    }
}
