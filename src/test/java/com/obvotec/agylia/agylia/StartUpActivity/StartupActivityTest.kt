/*
 * Drives StartupActivity's start-up and checks where it leads: home with settings, theme, services
 * and translations when online, and the offline screen or the storage tab when not. It also checks
 * a restart after a locale change. launch builds the activity, idles 1.1 s so its connectivity
 * receiver is registered, then sends the connectivity broadcast. next waits for the activity the
 * app asked for, checks its class, builds it and tears down the previous screen if it is
 * finishing. onlineStart clears the store first, so each online run starts from an empty store.
 */
package com.obvotec.agylia.agylia.StartUpActivity

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.obvotec.agylia.agylia.Data.Application.ApplicationService
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.OfflineActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.RealmDB
import com.obvotec.agylia.agylia.Util.DownloadResources
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.settle
import com.obvotec.agylia.agylia.testing.waitUntil
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
class StartupActivityTest {

    private val app get() = RuntimeEnvironment.getApplication() as AgyliaApplication

    @Test
    fun launcherShowsTheSplashScreen() {
        val activity = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The splash fragment must be the first one added, before any network step.
        assertTrue(activity.supportFragmentManager.fragments[0] is SplashFragment)
    }

    /** Launches the app and, once its receiver is registered, sends the connectivity broadcast as the system does. */
    private fun launch(online: Boolean = true): ActivityController<StartupActivity> {
        // With no active network the app sees no connectivity when the broadcast arrives, which
        // selects the offline paths.
        if (!online) shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val controller = Robolectric.buildActivity(StartupActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        controller.get().sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        return controller
    }

    /** Starts the activity that [from] asked for, as the system does, and ends [from] if it finished. */
    private fun <T : Activity> next(from: ActivityController<out Activity>, type: Class<T>): ActivityController<T> {
        // The wait is limited to 30, passed to waitUntil, to allow for the chain of network steps
        // before the app asks for the next screen.
        waitUntil("${type.simpleName} started", 30) { shadowOf(from.get()).peekNextStartedActivity() != null }
        val intent = shadowOf(from.get()).nextStartedActivity
        // Comparing the component's class name makes a start of the wrong activity fail here
        // rather than later.
        assertEquals(type.name, intent.component!!.className)
        val started = Robolectric.buildActivity(type, intent).setup()
        // Only an activity that called finish is driven through pause, stop and destroy, as the
        // system would do; one still running is left as it is.
        if (from.get().isFinishing) from.pause().stop().destroy()
        return started
    }

    private fun onlineStart(): ActivityController<HomeActivity> {
        // A new RealmDB on the same application is used here only to empty the store.
        RealmDB(app).clearRealmData()
        return next(launch(), HomeActivity::class.java)
    }

    @Test
    fun onlineStartOpensHomeWithSettingsThemeServicesAndTranslations() {
        val home = onlineStart().get()
        val db = RealmDB(app)
        assertEquals(listOf("Featured", "Onboarding", "Continue learning", "Safety", "Latest"), db.applicationConfig!!.getItems()!!.map { it.title })
        assertEquals("papi.learn.example", db.applicationService.first { it.getServiceName() == "papi" }.getServiceAddress())
        assertEquals(listOf("#1E6BB8FF", "serif"), app.getAppTheme()!!.run { listOf(primaryColor, getFontItalic()) })
        // The keys are compared as a set, so file order does not matter, and they are lower case
        // as processTranslationFile stores them.
        assertEquals("English: replacement.strings, not the locales bundle", setOf("storage", "log in", "search-empty", "login-disclaimer"), app.translationMap.keys)
        assertEquals("Downloads", app.translationMap["storage"])
        assertEquals(R.id.home_fragment_nav, home.navController!!.currentDestination!!.id)
    }

    @Test
    fun pausedWithinASecondOfResumingItWaitsForNoConnectivity() {
        // Pausing right after setup, before the 1.1 s delay runs out, must leave no connectivity
        // receiver registered.
        val startup = Robolectric.buildActivity(StartupActivity::class.java).setup().pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction("android.net.conn.CONNECTIVITY_CHANGE") })
        startup.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        // After resuming, the receiver appears once another 1.1 s has passed.
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction("android.net.conn.CONNECTIVITY_CHANGE") })
    }

    /** The network goes at the resources step: each step that fails still goes on to home, once. */
    @Test
    fun resourcesThatCannotBeFetchedStillOpenHomeOnce() {
        RealmDB(app).clearRealmData()
        // papi points at a .invalid host name, which cannot resolve, so every network step fails.
        RealmDB(app).realm.executeTransaction { it.insert(ApplicationService().apply { serviceName = "papi"; serviceAddress = "papi.invalid" }) }
        // A fresh ApplicationScope gives fetchSHAResources a scope to read.
        app.applicationScope = ApplicationScope()
        // Each step runs on its own new StartupActivity: fetching the SHA list, reading a
        // downloaded SHA file, and downloading a zip from a path that does not exist.
        for (step in listOf<(StartupController) -> Unit>({ it.fetchSHAResources(app.applicationScope) }, { it.downloadedResourcesSha("en-learnapp-resources.sha") },
            { DownloadResources(it.activity, it).execute("https://cdn.learn.example/none/res.zip", "res.zip") })) {
            val startup = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
            step(startup.startupController)
            waitUntil("home") { shadowOf(startup).peekNextStartedActivity() != null }
            assertEquals(HomeActivity::class.java.name, shadowOf(startup).nextStartedActivity.component!!.className)
            // settle lets pending work run; any second start found afterwards would mean one
            // failure led to home twice.
            settle()
            assertNull(shadowOf(startup).peekNextStartedActivity())
        }
    }

    @Test
    fun offlineStartWithAnEmptyStoreOpensOfflineScreen() {
        RealmDB(app).clearRealmData()
        // With an empty store and no network, next asserts that the app opens OfflineActivity.
        next(launch(online = false), OfflineActivity::class.java)
    }

    @Test
    fun offlineStartWithStoredDataOpensHomeOnItsStorageTab() {
        onlineStart()
        // A later process keeps the store, preferences and files, not what the application held.
        app.run { appTheme = null; applicationScope = null; applicationConfig = null; applicationService = null; services.clear(); translationMap = HashMap() }
        // Offline, the app must rebuild from the store alone and still open HomeActivity.
        val home = next(launch(online = false), HomeActivity::class.java).get()
        // A connectivity broadcast while on home must neither start another activity nor leave the
        // storage tab.
        home.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.manage_storage_nav, home.navController!!.currentDestination!!.id)
        assertNull(shadowOf(home).peekNextStartedActivity())
    }

    @Test
    @Config(qualifiers = "fr")
    fun frenchResourcesShowInViewsAndALocaleChangeRestartsTheApp() {
        // The fr qualifier from @Config makes the app's resources French for this part.
        val home = onlineStart()
        val menu = home.get().findViewById<BottomNavigationView>(R.id.navigation).menu
        assertEquals("Accueil", menu.findItem(R.id.home_fragment_nav).title)
        // The home rows are built after the data loads, so see_all_txt is not found at first.
        waitUntil("the home rows") { home.get().findViewById<TextView>(R.id.see_all_txt) != null }
        assertEquals("Tout voir", home.get().findViewById<TextView>(R.id.see_all_txt).text.toString())

        RuntimeEnvironment.setQualifiers("en")
        // Switching the qualifier to en and broadcasting ACTION_LOCALE_CHANGED plays a change of
        // system language, which must send the app back to StartupActivity.
        home.get().sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        next(home, StartupActivity::class.java)
        // After the restart, the downloaded Localizable.strings file is removed and the
        // translation map is empty.
        assertFalse(File(app.filesDir, "locales.bundle/Localizable.strings").exists())
        assertTrue(app.translationMap.isEmpty())
    }

    @Test
    fun translationFileGivesLowerCaseKeysOrTheDefaultsWhenMissing() {
        // Only create() runs, so the start-up steps do not, and processTranslationFile is called
        // directly.
        val activity = Robolectric.buildActivity(StartupActivity::class.java).create().get()
        activity.startupController.processTranslationFile()
        // With no replacement.strings file the map holds the defaults, such as the
        // password-complexity text.
        assertTrue(app.translationMap["password-complexity"]!!.startsWith("Password should be 8 characters"))

        // The file is written in UTF-16, so the parser must read that encoding.
        File(activity.filesDir, "replacement.strings").writeText(
            "/* comment */\n\"Log In\" = \"Sign in\";\n  \"Search\"=\"Find\";\nnot a line\n\"storage\" = \"Downloads\"\n", Charsets.UTF_16)
        activity.startupController.processTranslationFile()
        // "Log In" = "Sign in"; gives the key log in; "Search"="Find"; shows that spaces around =
        // are optional. The comment, the not a line text and the storage line without a ; are
        // skipped. The defaults are replaced, not merged.
        assertEquals(mapOf("log in" to "Sign in", "search" to "Find"), app.translationMap)
    }
}
