/*
 * Runs the app's startup screen. On creation it initializes Realm, clears cached translations and
 * resource files when the device language differs from the one saved in shared preferences, and
 * builds a StartupController. Each resume shows the splash screen and, one second later, clears
 * the "my_first_time" flag and registers for connectivity broadcasts. The receiver then hands
 * control to the controller. Pausing cancels that pending step and unregisters the receiver.
 */
package com.obvotec.agylia.agylia.StartUpActivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.Log

import androidx.appcompat.app.ActionBar

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.FileUtil

import io.realm.Realm

import java.io.File

class StartupActivity : BaseActivity() {
    internal var SPLASH_SHOWN = false

    /**
     * One preferences file holds both the saved language read in onCreate and the first-time flag
     * written in onResume.
     */
    internal val PREFS_NAME = "MyPrefsFile"

    internal lateinit var startupController: StartupController
    private val handler = Handler()

    // Reacts to connectivity changes: loads online content, or falls back to offline/start screens
    private val networkChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (isNetworkAvailable()) {
                startupController!!.showLoadingFragment()
            } else {
                val realmDB = this@StartupActivity.realmDB
                // An empty Realm means no content is stored for offline use, so the offline screen
                // is shown instead of the start activity.
                if (realmDB!!.realm.isEmpty()) {
                    startupController!!.goToOffline()
                } else {
                    startupController!!.goToStartActivity()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.login_activity_layout)

        Realm.init(this)
        var actionBar: ActionBar? = null
        if (supportActionBar != null) {
            actionBar = supportActionBar
            actionBar!!.setTitle(R.string.app_name)
        }

        val settings = getSharedPreferences(PREFS_NAME, 0)

        // A changed device language invalidates the cached translations and resources
        val locale = resources.configuration.locale.language
        if (locale != settings.getString("LOCALE", "")) {
            agyliaApplication.translationMap.clear()
            val dir = File(filesDir?.absolutePath + "/agylia-app-resources")
            val localeFile = File(filesDir?.absolutePath + "/locales.bundle/Localizable.strings")
            FileUtil.deleteRecursive(dir)
            FileUtil.deleteRecursive(localeFile)
        }

        // The language is saved after the comparison, so the next launch compares against the
        // current one.
        settings.edit().putString("LOCALE", locale).commit()

        // The controller is created last, after Realm.init, because onResume and the receiver use
        // it.
        startupController = StartupController(this)
    }

    override fun onResume() {
        super.onResume()

        var actionBar: ActionBar? = null
        if (supportActionBar != null) {
            actionBar = supportActionBar
            actionBar!!.setTitle(R.string.app_name)
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")

        val settings = getSharedPreferences(PREFS_NAME, 0)

        startupController!!.showSplashScreen()

        // The splash screen gets a one-second head start before any connectivity broadcast can
        // move the user on.
        handler.postDelayed({
            settings.edit().putBoolean("my_first_time", false).commit()
            registerReceiver(networkChangeReceiver, intentFilter)
        }, 1000L)
    }


    override fun onPause() {
        super.onPause()
        // A registration still waiting is dropped; onResume posts it again.
        handler.removeCallbacksAndMessages(null)

        try {
            // This throws if the receiver was never registered, for example when the pause comes
            // within that second, so the failure is only logged.
            unregisterReceiver(networkChangeReceiver)
        } catch (e: Exception) {
            Log.e("StartupActivity", "networkChangeReceiver")
        }

    }
}
