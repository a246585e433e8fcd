/*
 * Robolectric tests of the account menu, the profile page and its edit page, sign-out, the
 * filtering and renaming of profile fields, and profile validity. Most tests start from
 * accountMenu, which signs in, waits for the user-info documents, builds home and taps the avatar.
 * Edits are checked both in the local Realm user and, after settle, against the stub server's
 * profile. Several tests bind recycled rows to other positions or answer late after a page is
 * left, to check that rows and callbacks touch only their own field.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.StartUpActivity.StartupActivity
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.settle
import com.obvotec.agylia.agylia.testing.signedIn
import com.obvotec.agylia.agylia.testing.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@RunWith(AppTestRunner::class)
class AccountTest {

    /** The signed-in user's avatar on the home header opens the account menu. */
    private fun accountMenu(): HomeActivity {
        // Home is built only after the downloaded documents exist, so the menu's document list can
        // be filled.
        val app = signedIn().agyliaApplication
        waitUntil("the downloaded documents") { File(app.filesDir, "user-info/order.txt").exists() }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil("the home header") { home.findViewById<View>(R.id.user_btn) != null }
        home.window.decorView.click(R.id.user_btn)
        waitUntil("the account menu") { home.page is AccountDialogFragment && home.page.view != null }
        return home
    }

    /**
     * Returns the text of view id in each child row, in order.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    @Test
    fun profileShowsTheFieldsAndEditSavesAChangedFieldLocallyAndWithSetUser() {
        val home = accountMenu()
        home.screen.click(R.id.user_holder)
        waitUntil("the profile") { home.page.view?.findViewById<RecyclerView>(R.id.profile_fields)?.childCount == 6 }
        val rows = home.screen.findViewById<RecyclerView>(R.id.profile_fields)
        assertEquals(listOf("First name", "Last name", "Email Address", "Job role", "Interests", "Postcode"), rows.texts(R.id.key_txt))
        assertEquals(listOf("Lee", "Learner", "lee.learner@learn.example", "Engineer", "Safety, Technology", "SW1A 1AA"), rows.texts(R.id.value_txt))

        home.screen.click(R.id.edit_btn)
        waitUntil("the edit page") { (home.page.view?.findViewById<RecyclerView>(R.id.fields_list)?.childCount ?: 0) >= 4 }
        val list = home.screen.findViewById<RecyclerView>(R.id.fields_list)
        // An emptied mandatory field is refused with its message and not saved.
        val first = list.getChildAt(0).findViewById<EditText>(R.id.fieldEditText)
        first.requestFocus()
        first.setText("")
        // The error appears while the field still has focus; clearing focus afterwards must not
        // save the empty value.
        waitUntil("the refusal") { list.getChildAt(0).findViewById<TextInputLayout>(R.id.fieldLayout).error == "First name is not valid" }
        first.clearFocus()
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // Row 3 is Job role, and choice 2 stores Manager.
        list.getChildAt(3).findViewById<Spinner>(R.id.choices_lst).setSelection(2)
        waitUntil("saved locally") { home.realmDB!!.savedUser!!.profile["jobRole"] == "Manager" }
        settle() // SetUser answered
        var server: UserProfile? = null
        // Reading the profile back directly from the server shows SetUser sent the choice;
        // onFailure rethrows, so a failed call fails the test.
        PAPIEndpoint(home.agyliaApplication).GetUserProfile("lee.learner", object : Callback<UserProfile> {
            override fun onResponse(call: Call<UserProfile>, response: Response<UserProfile>) { server = response.body() }
            override fun onFailure(call: Call<UserProfile>, t: Throwable) = throw t
        })
        waitUntil("the server's profile") { server != null }
        assertEquals("Manager", server!!.profile["jobRole"])
        // The first name keeps its old value, because the emptied field was refused.
        assertEquals("Lee", server!!.profile["forename"])
    }

    @Test
    fun profileDropsAdminOnlyFieldsAndRenamesDirectoryNames() {
        val home = accountMenu()
        home.screen.click(R.id.user_holder)
        waitUntil("the profile") { home.page is ProfileFragment && home.page.view != null }
        // Fields are replaced with directory-style names, including one marked admin-only.
        home.agyliaApplication.fields = Gson().fromJson("""{"Fields": [{"Name": "givenName", "Type": "Text"}, {"Name": "sn", "Type": "Text"},
            {"Name": "cn", "Type": "Text", "IsAdminOnly": true}]}""", Field::class.java)
        (home.page as ProfileFragment).getProfileFields()
        // getProfileFields drops the admin-only cn and renames givenName and sn.
        assertEquals(listOf("forename", "surname"), home.agyliaApplication.fields!!.fields.map { it.name })
    }

    @Test
    fun accountMenuOpensUserInfoDocumentsAndSignOutClearsStoreAndPreferences() {
        val home = accountMenu()
        val menu = home.screen
        assertEquals("Lee Learner", menu.findViewById<TextView>(R.id.user_name_txt).text.toString())
        val docs = menu.findViewById<RecyclerView>(R.id.config_list)
        waitUntil("the user-info entries") { docs.childCount == 2 }
        docs.getChildAt(0).performClick()
        // The first document is a link, passed as the URL extra; the second is a local HTML file
        // under user-info/<folder>/.
        assertEquals("https://portal.learn.example/articles/welcome.html", shadowOf(home).nextStartedActivity.getStringExtra("URL"))
        docs.getChildAt(1).performClick()
        assertEquals(File(home.filesDir, "user-info/Getting started/guide.html").path, shadowOf(home).nextStartedActivity.getStringExtra("URL"))

        val prefs = home.getSharedPreferences("prefs", 0)
        // The signed-in user's bookmarks and likes must fill the preferences first, so that their
        // removal on sign-out can be seen.
        waitUntil("the user's bookmarks and likes") { prefs.all.isNotEmpty() }
        menu.click(R.id.logout_btn)
        waitUntil("the restart") { shadowOf(home).peekNextStartedActivity() != null }
        // Sign-out restarts at StartupActivity and clears both stored users and the preferences.
        assertEquals(StartupActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertNull(home.realmDB!!.savedUser)
        assertNull(home.realmDB!!.signedInUser)
        assertTrue(prefs.all.isEmpty())
    }

    /** Profile and edit rows bound again (as when scrolled back) keep their own field; a position without a postcode changes nothing. */
    @Test
    fun rowsBoundAgainKeepTheirOwnFieldAndAPositionWithoutAPostcodeChangesNothing() {
        val home = accountMenu()
        home.screen.click(R.id.user_holder)
        waitUntil("the profile") { home.page.view?.findViewById<RecyclerView>(R.id.profile_fields)?.childCount == 6 }
        val rows = home.screen.findViewById<RecyclerView>(R.id.profile_fields)
        // The optional interests row's holder now shows the first name, with the required marker.
        rows.adapter!!.bindViewHolder(rows.getChildViewHolder(rows.getChildAt(4)), 0)
        assertEquals(View.VISIBLE, rows.getChildAt(4).findViewById<View>(R.id.required_txt).visibility)
        home.screen.click(R.id.edit_btn)
        waitUntil("the edit page") { (home.page.view?.findViewById<RecyclerView>(R.id.fields_list)?.childCount ?: 0) >= 4 }
        val edit = home.page as EditProfileFragment
        val list = edit.requireView().findViewById<RecyclerView>(R.id.fields_list)
        // The first name row's holder now shows the last name: typing fills the last name alone.
        val holder = list.getChildViewHolder(list.getChildAt(0))
        list.adapter!!.bindViewHolder(holder, 1)
        holder.itemView.findViewById<EditText>(R.id.fieldEditText).setText("Smith")
        // registerValues is keyed by label, so typing into the rebound holder changes only Last
        // name.
        waitUntil("the typed name") { edit.registerValues["Last name"] == "Smith" }
        assertEquals("Lee", edit.registerValues["First name"])
        holder.itemView.findViewById<EditText>(R.id.fieldEditText).setText("Learner") // the stand-in's own value again, for when it is saved
        // The granted location at 0,0 has no postcode, so the lookup that focusing the postcode
        // row starts must leave the stored one unchanged.
        shadowOf(home.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 0.0; longitude = 0.0 })
        shadowOf(home.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        list.scrollToPosition(5)
        waitUntil("the postcode row") { list.findViewHolderForAdapterPosition(5) != null }
        val postcode = list.findViewHolderForAdapterPosition(5)!!.itemView.findViewById<EditText>(R.id.fieldEditText)
        postcode.requestFocus()
        settle() // the position's lookup answered
        assertEquals("SW1A 1AA", postcode.text.toString())
    }

    /** A stored choice the list lacks is shown and kept, also when the spinner reports its selection without the view. */
    @Test
    fun editPageShowsAndKeepsTheStoredChoice() {
        val home = accountMenu()
        settle()
        val app = home.agyliaApplication
        // Contractor is not one of the job-role choices.
        app.userProfileService.updateUser(app.userProfileInfo!!.apply { profile["jobRole"] = "Contractor" })
        home.screen.click(R.id.user_holder)
        waitUntil("the profile") { home.page is ProfileFragment && home.page.view != null }
        home.screen.click(R.id.edit_btn)
        waitUntil("the edit page") { (home.page.view?.findViewById<RecyclerView>(R.id.fields_list)?.childCount ?: 0) >= 4 }
        val list = home.screen.findViewById<RecyclerView>(R.id.fields_list)
        val spinner = list.getChildAt(3).findViewById<Spinner>(R.id.choices_lst)
        // The spinner can report a selection with a null view; this must neither crash nor replace
        // the stored choice.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, spinner.selectedItemPosition, 0)
        settle()
        assertEquals("Contractor" to "Contractor",
            list.getChildAt(3).findViewById<TextView>(R.id.choice_item_txt).text.toString() to home.realmDB!!.savedUser!!.profile["jobRole"])
    }

    /** Leaving the edit page while its save fails, or the profile while it refreshes, shows nothing and keeps the app up. */
    @Test
    fun leavingWhileASaveFailsOrTheProfileRefreshesIsQuiet() {
        val home = accountMenu()
        val services = home.agyliaApplication.services
        // The nav host's child manager, whose pending back transactions the test runs at once.
        val navigation = home.supportFragmentManager.fragments[0].childFragmentManager
        home.screen.click(R.id.user_holder)
        waitUntil("the profile") { home.page is ProfileFragment && home.page.view != null }
        home.screen.click(R.id.edit_btn)
        waitUntil("the edit page") { (home.page.view?.findViewById<RecyclerView>(R.id.fields_list)?.childCount ?: 0) >= 4 }
        val papi = services["papi"]!!
        // Port 1 has no server, so the save started by the edit fails.
        services["papi"] = papi.substringBefore(":") + ":1" // no server listens there
        val first = home.screen.findViewById<RecyclerView>(R.id.fields_list).getChildAt(0).findViewById<EditText>(R.id.fieldEditText)
        first.requestFocus()
        first.setText("Leo")
        first.clearFocus()
        // The edit page is left before that failure is reported.
        home.onBackPressed()
        navigation.executePendingTransactions()
        settle()
        services["papi"] = papi
        (home.page as ProfileFragment).startSync()
        home.onBackPressed()
        navigation.executePendingTransactions()
        settle()
        // After both late answers, home is back on the account menu.
        assertTrue(home.page is AccountDialogFragment)
    }

    @Test
    fun aProfileWithoutAMandatoryFieldIsIncomplete() {
        val fields = Gson().fromJson("""{"Fields": [{"Name": "forename", "Type": "Text", "IsMandatory": true}]}""", Field::class.java).fields
        // A profile missing the mandatory forename is invalid; setting it makes the profile valid.
        assertFalse(UserProfile().checkuserIsValid(fields))
        assertTrue(UserProfile().apply { profile["forename"] = "Lee" }.checkuserIsValid(fields))
    }
}
