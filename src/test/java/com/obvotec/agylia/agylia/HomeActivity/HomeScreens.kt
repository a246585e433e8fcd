package com.obvotec.agylia.agylia.HomeActivity

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obvotec.agylia.agylia.HomeActivity.HomeFragment.HomeViewModel
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.testing.settle
import com.obvotec.agylia.agylia.testing.waitUntil
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * HomeActivity as the start flow opens it, once its first catalogue fetch is done and the home
 * page's own fetch, which rebuilds the rows, has been answered too.
 */
fun openHome(): HomeActivity {
    val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    waitUntil("the catalogue") { !home.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
    settle()
    return home
}

val HomeActivity.destination get() = navController!!.currentDestination!!.id
val HomeActivity.page get() = (supportFragmentManager.fragments[0] as NavHostFragment).childFragmentManager.fragments[0]
val HomeActivity.menu get() = findViewById<BottomNavigationView>(R.id.navigation).menu
val HomeActivity.rows get() = ViewModelProviders.of(this).get(HomeViewModel::class.java).rows.value!!

/** Taps the shown view with exactly [text] (or its nearest clickable parent), as a user does. */
fun tap(root: View, text: String) {
    val views = ArrayList<View>()
    waitUntil("\"$text\" shown") {
        views.clear()
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT)
        views.retainAll { (it as TextView).text.toString() == text }
        views.isNotEmpty()
    }
    var view = views[0]
    while (!view.isClickable) view = view.parent as View
    view.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun tapTab(home: HomeActivity, id: Int) = home.findViewById<View>(id).performClick().also { shadowOf(Looper.getMainLooper()).idle() }

private val settings = File("stubs/server/data/consul/kv/app/learnapp/settings.json")

/** The stand-in's settings with "Home" among the tabs (tile home); without [focus] no focused item. */
fun putTileSettings(focus: Boolean) {
    val text = settings.readText().replace("\"tabs\": [", "\"tabs\": [\"Home\", ")
    StubServer.putKv("app/learnapp/settings", if (focus) text else text.replace("\"ref\": \"focus\"", "\"ref\": \"focus-off\""))
}

fun restoreSettings() = StubServer.putKv("app/learnapp/settings", settings.readText())
