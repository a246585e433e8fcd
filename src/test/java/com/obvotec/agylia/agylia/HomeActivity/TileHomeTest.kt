package com.obvotec.agylia.agylia.HomeActivity

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.HTMLActivity
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.signedInHome
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Tincan.FocusedTinCanFragment
import com.obvotec.agylia.agylia.testing.AppTestRunner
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(qualifiers = "h1600dp")
class TileHomeTest {

    @After
    fun restore() = restoreSettings()

    private fun titles(home: HomeActivity) = home.findViewById<RecyclerView>(R.id.recyclerView).let { list ->
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.titleText)?.text?.toString() }
    }

    /** Guests get the guest tile set and menu; the feed tile opens the news feed, an article opens in HTMLActivity. */
    @Test
    fun guestTileHomeFeedTileOpensTheRssFeedAndAnArticle() {
        putTileSettings(focus = true)
        startedOnline()
        val home = openHome()
        assertEquals(R.id.tile_fragment_nav, home.destination)
        assertNull(home.menu.findItem(R.id.search_fragment_nav))
        assertEquals(listOf("Join", "Sign in", "Safety", "News"), titles(home))
        val safety = home.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(3).findViewById<ViewGroup>(R.id.cardItemsList)
        assertEquals("the list tile shows three items (each with its divider) once the catalogue came", 6, safety.childCount)
        tap(home.window.decorView, "News")
        assertEquals(R.id.rssFragment, home.destination)
        tap(home.window.decorView, "The learner forum is open")
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(HTMLActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getStringExtra("URL")!!.endsWith("/articles/forum-open.html"))
        home.onBackPressed()
        tap(home.window.decorView, "Join")
        assertEquals(R.id.registerFragment, home.destination)
    }

    /** Signed in: the signed-in tile set; a playlist tile opens its detail, whose item opens; playlist-item, command and link tiles. */
    @Test
    fun signedInTileSetPlaylistDetailAndTileActions() {
        putTileSettings(focus = false)
        signedIn()
        val home = openHome()
        assertNotNull(home.menu.findItem(R.id.search_fragment_nav))
        assertEquals(listOf("My onboarding", "Safety", "Forum", "News", "Help", "My profile"), titles(home))
        tap(home.window.decorView, "My onboarding")
        assertEquals(R.id.tileDetailFragment, home.destination)
        waitUntil("the playlist") { ArrayList<View>().also { home.window.decorView.findViewsWithText(it, "Welcome video", View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }
        home.onBackPressed()
        tap(home.window.decorView, "Forum")
        assertEquals(R.id.forumFragment, home.destination)
        home.onBackPressed()
        tap(home.window.decorView, "My profile")
        assertEquals(R.id.authLoginDialogFragment, home.destination)
        home.onBackPressed()
        tap(home.window.decorView, "Help")
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://portal.learn.example/articles/welcome.html", intent.dataString)
    }

    @Test
    fun signedInHomeWithAFocusedTileShowsTheFocusItemInAWebView() {
        putTileSettings(focus = true)
        val home = signedInHome()
        assertEquals(R.id.focusedTinCanFragment, home.destination)
        val web = shadowOf((home.page as FocusedTinCanFragment).webView)
        waitUntil("the focus item loaded") { web.lastLoadedUrl != null }
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.contains("TC1"))
    }
}
