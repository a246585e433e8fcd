package com.obvotec.agylia.agylia.testing

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, as the device would between network answers, until [done] holds.
 */
fun waitUntil(what: String, seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/**
 * Lets the calls and tasks that were started finish and hand their answers to the main looper
 * while the screens that asked still stand; the test runner does it after each test, so that no
 * late answer reaches the next one.
 */
fun settle() {
    var quiet = 0
    waitUntil("the started calls and tasks answered") {
        quiet = if (backgroundBusy()) 0 else quiet + 1
        quiet == 3
    }
}

private fun backgroundBusy() = Thread.getAllStackTraces().values.any { trace ->
    trace.any { it.className.endsWith("RealCall\$AsyncCall") || it.methodName == "doInBackground" }
}
