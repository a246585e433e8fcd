package com.obvotec.agylia.agylia.StartUpActivity

import android.content.Intent
import android.os.Looper
import com.obvotec.agylia.agylia.testing.AppTestRunner
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class StartupActivityTest {

    @Test
    fun launcherShowsTheSplashScreen() {
        val activity = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments[0] is SplashFragment)
    }
}
