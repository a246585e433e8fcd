package com.obvotec.agylia.agylia.Util

import android.util.Log
import com.flurry.android.FlurryAgent

/**
 * One shared logger. createFlurryLog reports an event to Flurry (the tag is the event name, the
 * text its "message" parameter) and writes it to the log; printLog only writes to the log.
 */
class Logger private constructor() {

    fun createFlurryLog(tag: String, message: String) {
        Log.w(tag, message)
        FlurryAgent.logEvent(tag, mapOf("message" to message))
    }

    fun printLog(tag: String, message: String) {
        Log.d(tag, message)
    }

    companion object {
        private val instance = Logger()

        fun getInstance() = instance
    }
}
