/*
 * Tests of the home feed, run under Robolectric on a 1600dp-tall screen so the lists lay out more
 * children. Each test signs in or starts online, opens home through openHome, and then checks
 * HomeViewModel's rows, the laid-out list views or the navigation destination. Taps go through
 * tap, which waits for the exact text and clicks its nearest clickable parent. The See all list is
 * read from its adapter's items rather than from its views. Statement checks compare StubState's
 * record against a count taken before home opens, so statements left by earlier tests do not
 * matter.
 */
package com.obvotec.agylia.agylia.HomeActivity

import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvotec.agylia.agylia.Data.Tincan.CachedStatement
import com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment.SeeAllItemsAdaptor
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.settle
import com.obvotec.agylia.agylia.testing.signedIn
import com.obvotec.agylia.agylia.testing.startedOnline
import com.obvotec.agylia.agylia.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubState

@RunWith(AppTestRunner::class)
@Config(qualifiers = "h1600dp")
class HomeFeedTest {

    /**
     * Only works while the See all page is shown; otherwise findViewById gives null and the cast
     * fails.
     */
    private fun seeAllRefs(home: HomeActivity) =
        (home.findViewById<RecyclerView>(R.id.see_all_items).adapter as SeeAllItemsAdaptor).items.map { it.ref }

    @Test
    fun homeFeedShowsTheSettingsRowsAndACardOpensItsItem() {
        signedIn()
        val home = openHome()
        // Row titles come in the order the settings list them.
        assertEquals(listOf("Featured", "Onboarding", "Continue learning", "Safety", "Latest"), home.rows.map { it.title })
        // The first row holds the static entries in their configured order; a signed-in user gets
        // all five.
        assertEquals(listOf("focus", "forum", "chatbot", "portal", "welcome"), home.rows[0].entries.map { it.ref })
        tap(home.window.decorView, "Welcome video")
        assertEquals(R.id.videoLandingFragment, home.destination)
    }

    /** The start sends the cached statements before it fetches the catalogue; pull to refresh fetches it and rebuilds the rows. */
    @Test
    fun startSendsCachedStatementsAndPullToRefreshRebuildsTheRowsFromTheCatalogue() {
        // The count taken before caching lets the later check ask for exactly one new statement,
        // whatever earlier tests sent.
        val app = signedIn().agyliaApplication
        val activity = "https://learn.example/activities/VL1"
        val sent = StubState.statementVerbs(activity).size
        // The statement is cached before home opens, so only the start flow can send it.
        app.statementCacheService.CacheStatement("""{"actor":${app.signInResponse.lrsConfig.agent},
            "verb":{"id":"http://adlnet.gov/expapi/verbs/experienced"},"object":{"id":"$activity"}}""")
        val home = openHome()
        // An empty cache shows the statement was sent and then removed.
        assertEquals(0L, app.realmDB.realm.where(CachedStatement::class.java).count())
        assertEquals(sent + 1, StubState.statementVerbs(activity).size)
        // Lets the home page's own fetch finish first, so it cannot restore the completion that
        // the next lines overwrite.
        settle()
        val item = app.catalogueService.getItemById("VL1")!!
        val fetched = item.completion
        // With the local completion set to "Unknown", only a fresh catalogue fetch can bring back
        // the fetched value.
        item.realm.executeTransaction { item.completion = "Unknown" }
        // Kept so the wait below can compare by identity: a rebuild gives a new list object.
        val before = home.rows
        // SwipeRefreshLayout keeps its listener in the private field mListener; the next line
        // reads it by reflection and calls onRefresh, as a pull gesture would.
        val pull = home.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Both must hold: the rows were replaced, and VL1's completion was fetched again.
        waitUntil("the rows rebuilt from the catalogue") { home.rows !== before && app.catalogueService.getItemById("VL1")!!.completion == fetched }
    }

    /** A statement sync that fails (the LRS refuses the token) still ends the start: the spinner stops and the screen takes touches. */
    @Test
    fun failedStatementSyncStillLeavesHomeUsable() {
        val app = signedIn().agyliaApplication
        val lrs = app.userProfileService.userFromRealm.lrsConfig
        // An expired token makes the LRS refuse the sync during the start.
        app.realmDB.realm.executeTransaction { lrs.authToken = "expired" }
        val home = openHome()
        // Masking the flags with FLAG_NOT_TOUCHABLE gives 0 only when touches are let through.
        assertEquals(0, home.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    /** In See all, each card's description gets the lines of five that its laid-out title leaves. */
    @Test
    fun seeAllDescriptionsGetTheLinesTheirTitlesLeave() {
        startedOnline()
        val home = openHome()
        home.seeAll(3)
        // Runs the queued navigation so the See all page exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val list = home.findViewById<RecyclerView>(R.id.see_all_items)
        // lineCount stays 0 until the title is laid out, so the check waits for a real layout.
        waitUntil("the cards laid out") { list.childCount > 0 && list.getChildAt(0).findViewById<TextView>(R.id.content_title).lineCount > 0 }
        val cards = (0 until list.childCount).map { list.getChildAt(it) }
        // For example, a title laid out on 2 lines leaves its description 5 - 2 = 3 lines.
        assertEquals(cards.map { 5 - it.findViewById<TextView>(R.id.content_title).lineCount }, cards.map { it.findViewById<TextView>(R.id.content_description).maxLines })
    }

    @Test
    fun seeAllListsTheRowInItsSortOrderAndATapOpensTheItem() {
        signedIn()
        val home = openHome()
        val list = home.findViewById<RecyclerView>(R.id.home_item_list)
        // Picks the row whose playlist title is "Onboarding" (the ?. skips children without that
        // view) and taps "See all" inside that row only.
        tap((0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.playlist_title)?.text == "Onboarding" }, "See all")
        assertEquals(R.id.see_all_fragment_nav, home.destination)
        // See all uses the row's sort order, not the order shown on home.
        assertEquals(listOf("V1", "TC1", "D1", "I1", "L1"), seeAllRefs(home))
        tap(home.window.decorView, "Welcome video")
        assertEquals(R.id.videoLandingFragment, home.destination)
    }

    /** Rows: static entries only for a signed-in user, catalogue rows by filter and params, dynamic rows by filter; guests get the log-in footer. */
    @Test
    fun rowSourcesFiltersSortKeysAndTheGuestFeed() {
        startedOnline()
        val home = openHome()
        // A guest gets no search tab.
        assertNull(home.menu.findItem(R.id.search_fragment_nav))
        // Static entries are for signed-in users only, so a guest's first row is empty.
        assertEquals(0, home.rows[0].entries.size)
        // Sorted because this check is about which items the filter lets in, not their order.
        assertEquals(listOf("D1", "I1", "L1", "TC1", "V1"), home.rows[1].entries.map { it.ref }.sorted())
        assertEquals(listOf("VF1", "VL1", "F1"), home.rows[4].entries.take(3).map { it.ref })
        assertNotNull(home.findViewById(R.id.user_btn_txt))
        home.seeAll(3)
        shadowOf(Looper.getMainLooper()).idle()
        // The See all list keeps its own sort order, which differs from the row's.
        assertEquals(listOf("F1", "I1", "A1", "SC1", "TC1", "T1", "E1", "C1"), seeAllRefs(home))
    }
}
