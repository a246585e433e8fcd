package com.obvotec.agylia.agylia.StartUpActivity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.waitUntil
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not a test: its name keeps it out of the normal suite). Runs the app
 * from its launcher activity against the stand-in server with the network up, doing only the host's
 * part (the connectivity broadcast, starting the activity the app asks for, idling the main looper),
 * until HomeActivity is resumed, and saves each screen reached as target/start-<n>-<screen>.png.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun run() {
        val looper = shadowOf(Looper.getMainLooper())
        val startup = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        looper.idle()
        save(startup, "1-splash")
        looper.idleFor(Duration.ofMillis(1100))
        startup.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitUntil("the loading screen") { startup.supportFragmentManager.fragments.any { it is StartUpFragment } }
        save(startup, "2-loading")
        waitUntil("HomeActivity started", 60) { shadowOf(startup).peekNextStartedActivity() != null }
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(startup).nextStartedActivity).setup().get()
        waitUntil("the catalogue", 60) { !home.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
        looper.idleFor(Duration.ofSeconds(2))
        save(home, "3-home")
    }

    private fun save(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }
}
