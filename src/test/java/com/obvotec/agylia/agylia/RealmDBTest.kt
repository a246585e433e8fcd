/*
 * Saves catalogue, user profile and notification data through the application's RealmDB and reads
 * them back with its query methods. The db field clears the store when the test object is built,
 * and JUnit builds a new object for each test method, so each test starts from an empty store.
 * Inputs are parsed with plain Gson from JSON, as the app receives them.
 */
package com.obvotec.agylia.agylia

import com.google.gson.Gson
import com.obvotec.agylia.agylia.Data.Catalogue.UserCatalogue
import com.obvotec.agylia.agylia.Data.StoredNotification
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Config and services stored and read back are covered by testing/Online.kt's startedOnline(). */
@RunWith(AppTestRunner::class)
class RealmDBTest {

    /**
     * apply returns the RealmDB itself once clearRealmData has run, so db is ready to use and
     * empty.
     */
    private val db = (RuntimeEnvironment.getApplication() as AgyliaApplication).realmDB.apply { clearRealmData() }

    /** Parsed as the app parses GetCatalogue (Retrofit's plain Gson). */
    @Test
    fun catalogueIsSavedThenFoundByIdWithCategoriesFilteredAndSorted() {
        val catalogue = Gson().fromJson("""{"Categories": [
            {"Id": "K3", "Name": "Safety", "ShowInCatalogue": true, "Index": 2},
            {"Id": "K1", "Name": "Hidden", "ShowInCatalogue": false, "Index": 0},
            {"Id": "K2", "Name": "Leadership", "ShowInCatalogue": true, "Index": 1}],
          "Items": [{"Id": "SIG1", "Name": "Signals basics", "FriendlyType": "Course", "Type": "tincan",
            "TargetingMode": "Targeted", "Description": "Signals and rules for a safe site and a safe team", "Categories": ["K3"]}]}""",
            UserCatalogue::class.java)
        var saved = false
        // saveUserCatalogue reports completion through RealmCallback, so the test waits for
        // realmUpdate before reading anything back.
        db.saveUserCatalogue(catalogue, object : RealmDB.RealmCallback {
            override fun realmUpdate() { saved = true }
        })
        waitUntil("the save callback") { saved }
        val item = db.getCatalogItemViaIdOrNull("SIG1")!!
        assertEquals("Signals basics", db.getBaseCatalogueItemViaKey("SIG1").name)
        // xAll is id, name, an empty field (hence two spaces), friendly type and the description
        // with and, for and a dropped, then a trailing space; for example "Signals and rules for a
        // safe site" becomes "Signals rules safe site".
        assertEquals("SIG1 Signals basics  Course Signals rules safe site safe team ", item.xAll)
        assertNull(db.getCatalogItemViaIdOrNull("NOPE"))
        // K1 has ShowInCatalogue false and is dropped; K2 with Index 1 sorts before K3 with Index
        // 2, so the order is Leadership then Safety despite the input order.
        assertEquals(listOf("Leadership", "Safety"), db.categories.map { it.name })
    }

    @Test
    fun profileIsReadBackWithListValuesAsText() {
        db.saveUser(Gson().fromJson("""{"params": {"ref": "U77", "uid": "sam"},
            "profile": {"username": "sam", "sectors": ["Rail", "Safety"]}}""", UserProfile::class.java))
        val user = db.savedUser!!
        assertEquals("U77", user.ref)
        assertEquals("sam", user.username)
        // A list value is stored as one text with its entries joined by a comma and a space.
        assertEquals("Rail, Safety", user.profile["sectors"])
    }

    @Test
    fun profileSavedAgainKeepsOnlyItsOwnEntries() {
        db.saveUser(Gson().fromJson("""{"params": {"ref": "U77"}, "profile": {"username": "sam", "team": "Rail"}}""", UserProfile::class.java))
        db.saveUserProfile(Gson().fromJson("""{"params": {"ref": "U77"}, "profile": {"username": "sam"}}""", UserProfile::class.java))
        // The team entry from the first save is gone, so saveUserProfile replaces the profile map
        // rather than merging into it.
        assertEquals(mapOf("username" to "sam"), db.savedUser!!.profile)
    }

    @Test
    fun unreadCountCountsOnlyUnreadNotifications() {
        // Only N2 has read set (n == 2), leaving N1 and N3 unread, so the count is 2.
        for (n in 1..3) db.storeNotification(StoredNotification().apply { primaryKey = "N$n"; read = n == 2 })
        assertEquals(2, db.getUnreadCount())
    }
}
