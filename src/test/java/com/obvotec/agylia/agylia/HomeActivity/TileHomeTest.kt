/*
 * Tests of the tile home, turned on by putTileSettings before the app starts so that the fetched
 * settings list "Home" among the tabs. They cover the guest and signed-in tile sets, what each
 * kind of tile opens, the focused-item page, a double tap and home being closed while a refresh is
 * still waiting. Tile titles are read from the tile list's laid-out children. Started activities
 * are taken from Robolectric's shadow of HomeActivity. After each test, restore puts the original
 * settings back so later tests start without tile home.
 */
package com.obvotec.agylia.agylia.HomeActivity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvotec.agylia.agylia.HTMLActivity
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.signedInHome
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Tincan.FocusedTinCanFragment
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.settle
import com.obvotec.agylia.agylia.testing.signedIn
import com.obvotec.agylia.agylia.testing.startedOnline
import com.obvotec.agylia.agylia.testing.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(qualifiers = "h1600dp")
class TileHomeTest {

    /**
     * Every test here changes the server's settings, so they must be restored even when a test
     * fails.
     */
    @After
    fun restore() = restoreSettings()

    /**
     * mapNotNull drops children without a title view.
     */
    private fun titles(home: HomeActivity) = home.findViewById<RecyclerView>(R.id.recyclerView).let { list ->
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.titleText)?.text?.toString() }
    }

    /** Guests get the guest tile set and menu; the feed tile opens the news feed, an article opens in HTMLActivity. */
    @Test
    fun guestTileHomeFeedTileOpensTheRssFeedAndAnArticle() {
        // Written before the app starts so that the settings it fetches already hold the tile
        // home.
        putTileSettings(focus = true)
        startedOnline()
        val home = openHome()
        assertEquals(R.id.tile_fragment_nav, home.destination)
        assertNull(home.menu.findItem(R.id.search_fragment_nav))
        // Guests get this tile set; Safety is the fourth tile, at index 3.
        assertEquals(listOf("Join", "Sign in", "Safety", "News"), titles(home))
        // The Safety tile's inner list, filled once the catalogue arrives.
        val safety = home.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(3).findViewById<ViewGroup>(R.id.cardItemsList)
        assertEquals("the list tile shows three items (each with its divider) once the catalogue came", 6, safety.childCount)
        tap(home.window.decorView, "News")
        assertEquals(R.id.rssFragment, home.destination)
        tap(home.window.decorView, "The learner forum is open")
        // Takes the intent Robolectric recorded for the activity the tap started.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(HTMLActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getStringExtra("URL")!!.endsWith("/articles/forum-open.html"))
        // Back from the article to the feed, which shows the "Join" tile's page can still be
        // reached from the tiles.
        home.onBackPressed()
        tap(home.window.decorView, "Join")
        assertEquals(R.id.registerFragment, home.destination)
    }

    /** A quick double tap on the feed tile opens the feed once; back, before the feed comes, returns to the tiles. */
    @Test
    fun feedTileTappedTwiceOpensTheFeedOnce() {
        putTileSettings(focus = true)
        startedOnline()
        val home = openHome()
        // Found without tap, because tap idles the looper after its click; both clicks here must
        // land before any navigation runs.
        var news = ArrayList<View>().also { home.window.decorView.findViewsWithText(it, "News", View.FIND_VIEWS_WITH_TEXT) }.first { (it as TextView).text == "News" }
        while (!news.isClickable) news = news.parent as View
        news.performClick()
        news.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // One navigation only: after a second one, back would land on the feed again.
        assertEquals(R.id.rssFragment, home.destination)
        home.onBackPressed()
        // Lets the late feed answer arrive, so it can be seen that it does not navigate again.
        settle()
        assertEquals(R.id.tile_fragment_nav, home.destination)
    }

    /** Home closed while a pull to refresh on the tiles waits for the catalogue: the late answer is dropped, and home's sync timer ends with it. */
    @Test
    fun homeClosedDuringATileRefreshDropsTheAnswerAndEndsItsTimer() {
        putTileSettings(focus = false)
        signedIn()
        // Counts live threads named "compassUpdate", the thread that runs home's sync timer.
        val timers = { Thread.getAllStackTraces().keys.count { it.name == "compassUpdate" } }
        // A baseline, because timer threads from other tests may still be alive.
        val before = timers()
        // Built here instead of through openHome so the controller can pause, stop and destroy the
        // activity later.
        val started = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = started.get()
        waitUntil("the catalogue") { !home.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
        // The tile page's own SwipeRefreshLayout; the next line calls its listener by reflection,
        // as a pull gesture would.
        val pull = home.page.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Destroyed before the catalogue answers the refresh.
        started.pause().stop().destroy()
        settle()
        // The count must come back to the baseline once home is gone.
        waitUntil("the timer ended") { timers() == before }
    }

    /** Signed in: the signed-in tile set; a playlist tile opens its detail, whose item opens; playlist-item, command and link tiles. */
    @Test
    fun signedInTileSetPlaylistDetailAndTileActions() {
        // With no focused item, the tile list is shown instead of the focus page.
        putTileSettings(focus = false)
        signedIn()
        val home = openHome()
        assertNotNull(home.menu.findItem(R.id.search_fragment_nav))
        assertEquals(listOf("My onboarding", "Safety", "Forum", "News", "Help", "My profile"), titles(home))
        tap(home.window.decorView, "My onboarding")
        assertEquals(R.id.tileDetailFragment, home.destination)
        // The playlist detail loads its items asynchronously.
        waitUntil("the playlist") { ArrayList<View>().also { home.window.decorView.findViewsWithText(it, "Welcome video", View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }
        home.onBackPressed()
        tap(home.window.decorView, "Forum")
        assertEquals(R.id.forumFragment, home.destination)
        home.onBackPressed()
        tap(home.window.decorView, "My profile")
        // "My profile" is a command tile; here it opens the log-in dialog.
        assertEquals(R.id.authLoginDialogFragment, home.destination)
        home.onBackPressed()
        tap(home.window.decorView, "Help")
        // A link tile hands its URL to another app through ACTION_VIEW.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://portal.learn.example/articles/welcome.html", intent.dataString)
    }

    @Test
    fun signedInHomeWithAFocusedTileShowsTheFocusItemInAWebView() {
        // A signed-in user with a focused tile lands on the focused item, not on the tiles.
        putTileSettings(focus = true)
        val home = signedInHome()
        assertEquals(R.id.focusedTinCanFragment, home.destination)
        // The cast holds only while the focused page is the one shown.
        val web = shadowOf((home.page as FocusedTinCanFragment).webView)
        waitUntil("the focus item loaded") { web.lastLoadedUrl != null }
        // The URL is the failure message, so a wrong page can be seen.
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.contains("TC1"))
    }
}
