/*
 * Checks that bookmarks and likes sync between the app and the preference server. The server
 * stores each list as Base64 of a JSON array of item ids, while the app keeps local lists of
 * PreferencesValue entries that carry an item and a date. awaitServer keeps asking the server for
 * a list until it matches. The first test toggles entries on an item page and checks both the
 * server and the account menu's likes list. The second seeds the server and checks how local
 * entries merge into it.
 */
package com.obvotec.agylia.agylia.bookmarks

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.obvotec.agylia.agylia.HomeActivity.Certification.accountMenu
import com.obvotec.agylia.agylia.HomeActivity.Certification.top
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.find
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.idle
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.signedInHome
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.openListed
import com.obvotec.agylia.agylia.PreferencesController
import com.obvotec.agylia.agylia.PreferencesController.PreferencesValue
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.preference.PreferenceAPIManager
import com.obvotec.agylia.agylia.services.preference.PreferenceResponse
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.signedIn
import com.obvotec.agylia.agylia.testing.waitUntil
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@RunWith(AppTestRunner::class)
class PreferencesTest {

    /** Lee's list of [type] on the preference server, once it satisfies [done]. */
    private fun awaitServer(type: String, done: (List<String>) -> Boolean) {
        // Null means no matching answer has come yet. Each check while it is null sends another
        // request.
        var ids: List<String>? = null
        waitUntil("the server's $type") {
            if (ids == null) PreferenceAPIManager().getPreference("U1001", type, object : Callback<PreferenceResponse> {
                override fun onResponse(call: Call<PreferenceResponse>, response: Response<PreferenceResponse>) {
                    // The content is Base64-decoded and parsed as a JSON array of ids.
                    ids = Gson().fromJson(String(Base64.getDecoder().decode(response.body()!!.content)), Array<String>::class.java).toList()
                }
                override fun onFailure(call: Call<PreferenceResponse>, t: Throwable) = throw t
            })
            // An answer that fails done is thrown away, so the next check asks the server again;
            // the wait ends only on a match.
            ids?.let { done(it) || run { ids = null; false } } == true
        }
    }

    /** Lee's server lists: bookmarks D1 and TC1, likes V1. On D1's page the bookmark is taken off and a like added. */
    @Test
    fun togglesOnAnItemPageSyncAndShowUnderTheAccountMenu() {
        val home = signedInHome()
        // A non-empty local bookmarks list shows that the server's lists have been merged after
        // sign-in.
        waitUntil("the server's lists merged") { home.preferencesController!!.getFromLocalPrefs("bookmarks")!!.isNotEmpty() }
        val page = home.openListed("D1")
        // D1 starts bookmarked, so this click takes the bookmark off, and the next click adds a
        // like.
        page.find<View>(R.id.bookmark_btn).performClick()
        page.find<View>(R.id.like_btn).performClick()
        home.checkForSync()
        awaitServer("bookmarks") { it == listOf("TC1") }
        // Sorted because the server's order of likes is not fixed.
        awaitServer("likes") { it.sorted() == listOf("D1", "V1") }

        home.onBackPressed()
        idle()
        home.accountMenu().findViewById<View>(R.id.likesBtn).performClick()
        // Waits for two rows in the likes list: D1 and V1.
        waitUntil("the likes") { (home.top as? PrefListFragment)?.view?.findViewById<RecyclerView>(R.id.bookmarks_list)?.childCount == 2 }
        val rows = home.top.find<RecyclerView>(R.id.bookmarks_list)
        // Compared as a set because the row order is not fixed.
        assertEquals(setOf("Staff handbook", "Welcome video"),
            (0 until 2).map { rows.getChildAt(it).findViewById<TextView>(R.id.content_title).text.toString() }.toSet())
    }

    /** The remote list wins over older local entries; newer local ones add or take off items; the result is stored and pushed. */
    @Test
    fun mergeKeepsTheRemoteListAndAppliesOnlyNewerLocalChanges() {
        val activity = signedIn()
        val prefs = PreferencesController(activity)
        var set = false
        // Seeds the server's merge-rule list with a and b.
        PreferenceAPIManager().setPreference("U1001", "merge-rule", prefs.encoder("[\"a\",\"b\"]"), object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) { set = true }
            override fun onFailure(call: Call<Void>, t: Throwable) = throw t
        })
        waitUntil("the remote list") { set }
        // Example: c is older than the server's list and is ignored, b is newer with true and is
        // taken off, and d is newer and is added. The server's [a, b] therefore becomes [a, d].
        prefs.updateLocalPrefs("merge-rule", Gson().toJson(listOf(PreferencesValue("c", "2020-01-01T00:00:00Z"),
            PreferencesValue("b", "2099-01-01T00:00:00Z", true), PreferencesValue("d", "2099-01-01T00:00:00Z"))))
        // a list the server does not know yet keeps its items, whatever the dates of the server's other lists
        prefs.updateLocalPrefs("local-only", Gson().toJson(listOf(PreferencesValue("e", "2020-01-01T00:00:00Z"))))
        // Runs the merge; its result must be both pushed to the server and stored locally.
        prefs.getListPrefs(activity.agyliaApplication)
        awaitServer("merge-rule") { it == listOf("a", "d") }
        assertEquals(listOf("a", "d"), prefs.getFromLocalPrefs("merge-rule")!!.map { it.item })
        assertEquals(listOf("e"), prefs.getFromLocalPrefs("local-only")!!.map { it.item })
    }
}
