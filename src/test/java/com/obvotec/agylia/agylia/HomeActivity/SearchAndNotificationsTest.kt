/*
 * Tests of the search tab and the notifications tab, run on a 1600dp-tall screen. Search is driven
 * through SearchView.setQuery and the main looper is idled for the 100 ms delay, so each typed
 * query runs just as it would after a user's last key. Results are read from the laid-out children
 * of the result list, or from the See all adapter when search opens a list. Notifications are
 * written straight into the Realm store, and the tests then check the bottom-navigation badge, the
 * order of the list and the item a tap opens.
 */
package com.obvotec.agylia.agylia.HomeActivity

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.StoredNotification
import com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment.SeeAllItemsAdaptor
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.signedIn
import com.obvotec.agylia.agylia.testing.waitUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The tall screen lets the result lists lay out all their rows, so the helpers can read them from
 * child views.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "h1600dp")
class SearchAndNotificationsTest {

    /** Types [text] as a user does; the search runs 100 ms after the last key. */
    private fun SearchView.type(text: String) = setQuery(text, false).also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /**
     * Reads only laid-out children; a child without the view [id] fails with a null pointer.
     */
    private fun texts(list: RecyclerView, id: Int) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }

    /** Text search matches any case; no match shows the configured no-results text. */
    @Test
    fun searchByTextListsMatchesOrTheNoResultsText() {
        signedIn()
        val home = openHome()
        tapTab(home, R.id.search_fragment_nav)
        val search = home.findViewById<SearchView>(R.id.search_txt)
        val results = home.findViewById<RecyclerView>(R.id.item_search_list)
        // Upper case still matches the mixed-case titles.
        search.type("LEADERSHIP")
        waitUntil("results") { results.childCount > 0 }
        // Sorted because the order of the results is not part of this check.
        assertEquals(listOf("Leadership pathway", "Leadership talk"), texts(results, R.id.content_title).sorted())
        search.type("no such words")
        // The no-results text is one row that has a description but no title view.
        waitUntil("no results") { results.childCount == 1 && results.getChildAt(0).findViewById<TextView>(R.id.content_title) == null }
        assertEquals("No results found. Please change your query and try again.", texts(results, R.id.content_description)[0])
        search.type("podcast")
        tap(results, "Safety podcast") // a curriculum's child opens its curriculum
        assertEquals(R.id.curriculumLandingFragment, home.destination)
    }

    /** Text cleared within the 100 ms: no results of the cleared text come. */
    @Test
    fun searchClearedBeforeItRunsShowsNoResults() {
        signedIn()
        val home = openHome()
        tapTab(home, R.id.search_fragment_nav)
        val search = home.findViewById<SearchView>(R.id.search_txt)
        // Not idled, so the 100 ms delay for this query has not passed when the text is cleared.
        search.setQuery("LEADERSHIP", false)
        // The empty query is what runs after the delay; the cleared "LEADERSHIP" query must never
        // list anything.
        search.type("")
        assertEquals(0, home.findViewById<RecyclerView>(R.id.item_search_list).adapter!!.itemCount)
    }

    @Test
    fun searchByTypeAndByCategoryOpenTheirLists() {
        signedIn()
        val home = openHome()
        tapTab(home, R.id.search_fragment_nav)
        tap(home.window.decorView, "Video")
        // Read fresh on each call, because every opened list builds a new adapter.
        val seeAll = { (home.findViewById<RecyclerView>(R.id.see_all_items).adapter as SeeAllItemsAdaptor).items.map { it.ref } }
        assertEquals(listOf("VF1", "V1"), seeAll())
        // Back to the search page before tapping a category.
        home.onBackPressed()
        tap(home.window.decorView, "Leadership")
        assertEquals(listOf("T1", "VF1", "VL1", "C2"), seeAll())
    }

    /** Newest first; the badge counts the unread ones; a tap marks one read and opens its item. */
    @Test
    fun notificationsNewestFirstUnreadBadgeAndATapOpensTheItem() {
        val db = signedIn().realmDB!!
        val home = openHome()
        // N0 has no content ref and the earlier date string; N1 points to D1 and has the later
        // date, so N1 is the newest.
        listOf("Old news" to "", "Handbook updated" to "D1").forEachIndexed { i, (message, ref) ->
            db.storeNotification(StoredNotification().apply { primaryKey = "N$i"; this.message = message; contentRef = ref; date = "2024-05-0${i + 1}" })
        }
        // Null when the tab shows no badge.
        val badge = { home.findViewById<BottomNavigationView>(R.id.navigation).getBadge(R.id.notification_fragment_nav)?.number }
        // Both stored notifications are unread.
        waitUntil("the badge") { badge() == 2 }
        tapTab(home, R.id.notification_fragment_nav)
        // Newest first, so N1 comes before N0.
        assertEquals(listOf("Handbook updated", "Old news"), texts(home.findViewById(R.id.notification_list), R.id.notification_txt))
        tap(home.window.decorView, "Handbook updated")
        // D1 is a document, so it opens the file page.
        assertEquals(R.id.file_fragment_nav, home.destination)
        // Opening N1 marked it read, which leaves one unread.
        assertEquals(1, badge())
    }

    /** A stored notification about an item not yet in the app's catalogue opens it once the catalogue is fetched. */
    @Test
    fun notificationOfAnItemNotYetFetchedOpensItAfterTheFetch() {
        val db = signedIn().realmDB!!
        val home = openHome()
        // D1 is removed from the local catalogue, so the notification points at an item the app
        // does not have yet.
        db.realm.executeTransaction { it.where(CatalogueItem::class.java).equalTo("id", "D1").findAll().deleteAllFromRealm() }
        db.storeNotification(StoredNotification().apply { primaryKey = "N1"; message = "New handbook"; contentRef = "D1" })
        tapTab(home, R.id.notification_fragment_nav)
        tap(home.window.decorView, "New handbook")
        // A wait is needed because the item can open only after the catalogue fetch answers.
        waitUntil("the item opened") { home.destination == R.id.file_fragment_nav }
    }
}
