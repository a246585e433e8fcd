package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Tincan.CachedStatement
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.StartUpActivity.StartupController
import com.obvotec.agylia.agylia.testing.settle
import com.obvotec.agylia.agylia.testing.signedIn
import com.obvotec.agylia.agylia.testing.waitUntil
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

private var started: ActivityController<HomeActivity>? = null

/**
 * Home of the signed-in learner: signing in restarts the app, which reads Consul again, and home
 * fetches the catalogue; given once its fetches are answered, so that none writes over a test's change.
 */
fun signedInHome(user: String = "lee.learner", password: String = "Learn3r!pass"): HomeActivity {
    val signed = signedIn(user, password)
    StartupController(signed).showLoadingFragment()
    waitUntil("Consul read again") { signed.agyliaApplication.getService("papi") != null }
    started = Robolectric.buildActivity(HomeActivity::class.java).setup()
    val home = started!!.get()
    waitUntil("the catalogue", 60) { !home.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
    while (shadowOf(home).nextStartedActivity != null) continue // the restart after signing in
    settle()
    return home
}

/** The page on show in home. */
val HomeActivity.shown: Fragment
    get() = supportFragmentManager.findFragmentById(R.id.home_nav_fragment)!!.childFragmentManager.primaryNavigationFragment!!

/** Taps the card of [itemId] as a home row does, and gives the page it opens. */
fun HomeActivity.tapCard(itemId: String): Fragment {
    controller.performAction("ce://$itemId")
    idle()
    return shown
}

/** Opens the item as the search list and the curriculum page do (the card of a curriculum's item opens the curriculum). */
fun HomeActivity.openListed(itemId: String): Fragment {
    controller.viewContent(item(itemId), true)
    idle()
    return shown
}

fun HomeActivity.item(id: String) = agyliaApplication.catalogueService.getItemById(id)!!

/** Waits until the statements a test cached are sent, and closes home, so that nothing of a test ends in the next one. */
fun settled() {
    val app = RuntimeEnvironment.getApplication() as AgyliaApplication
    waitUntil("statements sent and downloads done") {
        app.realmDB.realm.where(CachedStatement::class.java).count() == 0L
    }
    started?.pause()?.stop()?.destroy() // its pages stop their players and their polling
    started = null
}

/** Goes back from the page on show at once, before the answers to what it asked for come in. */
fun HomeActivity.leaveNow() {
    onBackPressed()
    supportFragmentManager.findFragmentById(R.id.home_nav_fragment)!!.childFragmentManager.executePendingTransactions()
}

/** Opens the item as the search list does and leaves its page as soon as it is shown; the answers to what it asked for come after. */
fun HomeActivity.openAndLeave(itemId: String) {
    controller.viewContent(item(itemId), true)
    supportFragmentManager.findFragmentById(R.id.home_nav_fragment)!!.childFragmentManager.executePendingTransactions()
    leaveNow()
    settle()
}

/** Sends home to the background and brings it back, its pages kept as they were. */
fun backgroundAndBack() {
    started!!.pause().stop().restart().start().resume()
    idle()
}

/** Makes home again from its saved state, as a rotation or the system's restore of the app does, and gives the new one. */
fun remadeHome(): HomeActivity = started!!.recreate().get().also { idle() }

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)
