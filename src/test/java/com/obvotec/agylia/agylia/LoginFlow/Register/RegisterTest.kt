/*
 * Drives the registration flow under Robolectric: the sign-in form's register button, the
 * profile-field form, the confirm and result pages, then sign-in as the new account. Each test
 * starts from a signed-out home and opens the form through registerForm, which waits until the
 * field list has bound its five rows. Rows are then addressed by position (0 to 4) and the
 * top-level inputs by id. Lookups, the map and the dialogs answer asynchronously, so the tests
 * poll registerValues or the current page with waitUntil. ShadowDialog's latest dialog is read
 * right after the click that opens each dialog, since a later dialog would replace it.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.Manifest
import android.app.AlertDialog
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextInputLayout
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LoginFlow.AuthLoginDialogFragment
import com.obvotec.agylia.agylia.LoginFlow.click
import com.obvotec.agylia.agylia.LoginFlow.page
import com.obvotec.agylia.agylia.LoginFlow.screen
import com.obvotec.agylia.agylia.LoginFlow.signIn
import com.obvotec.agylia.agylia.LoginFlow.signInForm
import com.obvotec.agylia.agylia.LoginFlow.signedOutHome
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.settle
import com.obvotec.agylia.agylia.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class RegisterTest {

    /** The register button of the sign-in form, once the profile fields have come. */
    private fun registerForm(home: HomeActivity): RegisterFragment {
        signInForm(home).register.performClick()
        // The safe casts make the poll return false, rather than throw, while the page is still
        // the sign-in form or the list is still empty. Five children match the five field keys
        // checked in the first test.
        waitUntil("the profile fields") { (home.page as? RegisterFragment)?.view?.findViewById<RecyclerView>(R.id.fields_list)?.childCount == 5 }
        return home.page as RegisterFragment
    }

    /**
     * Indexes the list's child views, not adapter positions; these agree here only because all
     * five rows are laid out.
     */
    private fun RegisterFragment.row(i: Int): View = fieldsList.getChildAt(i)
    private fun RegisterFragment.text(id: Int): EditText = requireView().findViewById(id)
    private fun RegisterFragment.field(i: Int): EditText = row(i).findViewById(R.id.fieldEditText)

    /** The postcode field opens the map dialog. */
    private fun openMap(form: RegisterFragment) = form.field(4).requestFocus()

    /**
     * Walks the whole path once: the field rules, the spinner, multi-choice and map inputs, the
     * mandatory check, confirm, result, and a sign-in whose stored profile must hold what was
     * entered.
     */
    @Test
    fun registerWithEmailAsUserNameThenSignInAsTheNewUser() {
        val home = signedOutHome()
        val form = registerForm(home)
        // The nanoTime part gives each run an address that no earlier run has registered.
        val email = "rita.${System.nanoTime()}@learn.example"
        // E-mail as user name: the user name takes an e-mail, and the mail field is not shown.
        assertEquals("Email address", form.text(R.id.username).hint)
        // Row i of the list is the i-th key here, which field(i) and row(i) rely on below.
        assertEquals(listOf("First name", "Last name", "Job role", "Interests", "Postcode"), form.fieldsMap.keys.toList())
        form.text(R.id.username).setText("rita")
        // The e-mail rule sets its error as soon as the text changes, with no wait needed.
        assertEquals("Enter a valid email address", form.text(R.id.username).error)
        form.text(R.id.username).setText(email)
        form.text(R.id.password).setText("regist3r")
        // The first password sets the complexity error; the second one clears it before the form
        // goes on.
        assertEquals(home.getString(R.string.password_complexity), form.text(R.id.password).error)
        form.text(R.id.password).setText("Regist3r!pass")
        form.field(0).setText("Rita")
        assertNull("a field without a rule takes any text", form.row(0).findViewById<TranslatedTextInputLayout>(R.id.fieldLayout).error)
        // Set before setSelection so that the selection reaches the spinner's listener, and so
        // reaches registerValues.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // Choice 1 of the job-role row is what the profile later holds as "Driver".
        form.row(2).findViewById<Spinner>(R.id.choices_lst).setSelection(1)
        form.row(3).performClick()
        val multi = ShadowDialog.getLatestDialog()
        // Only once the four choices are bound can the first one be ticked; it becomes the single
        // interest in the profile.
        waitUntil("the choices") { multi.findViewById<RecyclerView>(R.id.values_list).childCount == 4 }
        multi.findViewById<RecyclerView>(R.id.values_list).getChildAt(0).click(R.id.checkBox)
        multi.findViewById<View>(R.id.okay_btn).performClick()
        // Granted up front, so opening the map asks for no permission (the second test covers the
        // asking path).
        shadowOf(home.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        openMap(form)
        val map = ShadowDialog.getLatestDialog()
        // The search button gets its listener only once the map is ready; a click before that
        // would do nothing.
        waitUntil("the map") { map.findViewById<View>(R.id.search_btn).hasOnClickListeners() }
        // Typed lower-case and without a space; the value awaited below is the formatted one that
        // the lookup stores.
        map.findViewById<EditText>(R.id.postcode_txt).setText("sw1a1aa")
        map.findViewById<View>(R.id.search_btn).performClick()
        waitUntil("the postcode") { form.registerValues["Postcode"] == "SW1A 1AA" }
        // Dismissed so that later clicks reach the form rather than the dialog.
        map.dismiss()
        form.requireView().click(R.id.agree_switch)
        // Every mandatory field is needed: with the last name empty, next stays off.
        assertFalse(form.requireView().findViewById<View>(R.id.nextbtn).isEnabled)
        form.field(1).setText("Register")
        form.requireView().click(R.id.nextbtn)
        // The view must exist before screen can be used, because screen calls requireView.
        waitUntil("the confirm page") { home.page is ConfirmRegisterFragment && home.page.view != null }
        home.screen.click(R.id.confirm_register_btn)
        waitUntil("the result page") { home.page is ResultRegisterFragment && home.page.view != null }
        assertFalse(home.screen.findViewById<TextView>(R.id.result_txt).text.contains("failed"))
        home.screen.click(R.id.okay_btn)
        waitUntil("the sign-in page") { home.page is AuthLoginDialogFragment }
        // Signs in with the address and password just registered, so the check below reads what
        // the server stored for them.
        signIn(home, email, "Regist3r!pass")
        waitUntil("signed in") { home.realmDB!!.savedUser != null }
        val user = home.realmDB!!.savedUser!!.profile
        // The e-mail fills both username and mail, and the district comes from the postcode lookup
        // rather than from any field.
        assertEquals(listOf(email, email, "Driver", "Safety", "SW1A 1AA", "Westminster"),
            listOf("username", "mail", "jobRole", "interests", "postcode", "geoAdmin_district").map { user[it] })
    }

    /**
     * The device fix and the permission prompt: the postcode and geo values come from the fix, and
     * an unknown postcode shows an alert without changing them.
     */
    @Test
    fun postcodeMapAsksForTheDevicePositionFillsPostcodeAndGeoFieldsAndReportsUnknownOnes() {
        val home = signedOutHome()
        val form = registerForm(home)
        // The last known position is set before the map opens, since the map reads it as soon as
        // it is allowed to.
        shadowOf(home.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 53.7961; longitude = -1.5481 })
        openMap(form)
        // No permission was granted beforehand, so opening the map makes a request; the test
        // grants whatever was asked for.
        val asked = shadowOf(home).lastRequestedPermission
        shadowOf(home.application).grantPermissions(*asked.requestedPermissions)
        // An IntArray of zeros reports each permission as PERMISSION_GRANTED, replaying the
        // system's answer to the activity.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        waitUntil("the position's postcode") { form.registerValues["Postcode"] == "LS1 4DY" }
        // geoLocation holds the coordinates returned by the lookup, not the device's own fix.
        assertEquals("53.795984,-1.548056", form.registerValues["geoLocation"])
        assertEquals("Leeds", form.registerValues["geoAdmin_district"])
        assertEquals("LS1 4DY", form.field(4).text.toString())
        val map = ShadowDialog.getLatestDialog()
        map.findViewById<EditText>(R.id.postcode_txt).setText("ZZ9 9ZZ")
        map.findViewById<View>(R.id.search_btn).performClick()
        waitUntil("not found") { ShadowAlertDialog.getLatestAlertDialog() != null }
        // The alert's title, not its message, carries the not-found text.
        assertEquals("Requested postcode not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).title)
        // The failed search leaves the earlier postcode in place.
        assertEquals("LS1 4DY", form.registerValues["Postcode"])
    }

    /** Rows bound again (as when scrolled back) keep their own field's text, focus and choice; choices are sent once. */
    @Test
    fun reboundRowsKeepTheirOwnFieldAndChoicesAreSentOnce() {
        val home = signedOutHome()
        val form = registerForm(home)
        // The postcode row's holder now shows the last name: it takes focus, and typing fills the last name alone.
        val holder = form.fieldsList.getChildViewHolder(form.row(4))
        // Rebinding the postcode row's holder to position 1 copies what recycling does when rows
        // scroll back.
        form.fieldsList.adapter!!.bindViewHolder(holder, 1)
        val lastName = holder.itemView.findViewById<EditText>(R.id.fieldEditText)
        lastName.requestFocus()
        assertTrue(lastName.isFocused)
        lastName.setText("Register")
        // The postcode stays empty, so the text watcher from the holder's earlier binding no
        // longer writes to its old field.
        assertEquals("" to "Register", form.registerValues["Postcode"] to form.registerValues["Last name"])
        // A choice reported without its view is kept when its row is bound again.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        val spinner = form.row(2).findViewById<Spinner>(R.id.choices_lst)
        // A null view and position 1 copy a selection that is reported without its row view.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 1, 1)
        form.fieldsList.adapter!!.bindViewHolder(form.fieldsList.getChildViewHolder(form.row(2)), 2)
        // Runs the work posted by the rebind before the choice is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Driver", form.registerValues["Job role"])
        // Confirmed, then opened again and cancelled: the choice is sent once.
        for (button in listOf(R.id.okay_btn, R.id.cancel_btn)) {
            form.row(3).performClick()
            val multi = ShadowDialog.getLatestDialog()
            waitUntil("the choices") { multi.findViewById<RecyclerView>(R.id.values_list).childCount == 4 }
            if (button == R.id.okay_btn) multi.findViewById<RecyclerView>(R.id.values_list).getChildAt(0).click(R.id.checkBox)
            multi.findViewById<View>(button).performClick()
            shadowOf(Looper.getMainLooper()).idle() // the dialog's dismissal
        }
        // One entry shows that the cancelled second pass neither repeated nor dropped the
        // confirmed choice.
        assertEquals(listOf("Safety"), form.registerValues["Interests"])
    }

    /** Without the profile fields (the server out of reach) the form still goes on, but only with a valid e-mail. */
    @Test
    fun withoutProfileFieldsTheFormGoesOnOnlyWithAValidEmail() {
        val home = signedOutHome()
        val services = home.agyliaApplication.services
        services["papi"] = services["papi"]!!.substringBefore(":") + ":1" // no server listens there
        signInForm(home).register.performClick()
        // Waits only for the form's view, since the profile fields are never going to arrive.
        waitUntil("the form") { (home.page as? RegisterFragment)?.view != null }
        val form = home.page as RegisterFragment
        settle() // the profile fields failed
        form.text(R.id.username).setText("rita@learn.example")
        form.text(R.id.password).setText("Regist3r!pass")
        form.requireView().click(R.id.agree_switch)
        val next = form.requireView().findViewById<View>(R.id.nextbtn)
        // With no profile fields, a valid e-mail, a password and the agreement are all that "next"
        // needs.
        assertTrue(next.isEnabled)
        form.text(R.id.username).setText("rita")
        // The same form with an invalid e-mail turns "next" off again.
        assertFalse(next.isEnabled)
        form.text(R.id.username).setText("rita@learn.example")
        next.performClick()
        waitUntil("the confirm page") { home.page is ConfirmRegisterFragment }
    }

    /**
     * A position that the lookup finds no postcode for sets Postcode to an empty string, neither
     * null nor a previous value.
     */
    @Test
    fun aPositionWithoutAPostcodeLeavesThePostcodeEmpty() {
        val home = signedOutHome()
        val form = registerForm(home)
        shadowOf(home.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 0.0; longitude = 0.0 })
        // Granted first, so opening the map goes straight to the position lookup.
        shadowOf(home.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        openMap(form)
        settle() // the position's lookup answered
        assertEquals("", form.registerValues["Postcode"])
    }
}
