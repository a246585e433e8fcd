/*
 * Provides the sign-in helpers that other test files import, and tests the sign-in paths: password
 * sign-in and its failure messages, SSO through a WebView whose browser part the test performs
 * itself, password reset, and the legal documents. signedOutHome builds a settled home, page and
 * screen read what the navigation shows now, signInForm opens the avatar's sign-in page and flips
 * it to the form, and signIn fills that form and submits it. A successful sign-in shows up as a
 * started StartupActivity together with a saved user in realmDB. A failure shows up as
 * UserNotFoundFragment, whose try-again button leads back to AuthLoginDialogFragment, so one home
 * can run several attempts in a row.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.Auth.AuthenticationActivityResult
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.StartUpActivity.StartupActivity
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.settle
import com.obvotec.agylia.agylia.testing.startedOnline
import com.obvotec.agylia.agylia.testing.waitUntil
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Home, signed out, after an online start, once its own calls have answered: each service lookup
 * that was on its way stores its host when it answers, and would undo a test's change to the host.
 */
fun signedOutHome(): HomeActivity {
    // The online start is set up before the activity is built, so the home's first service calls
    // go online.
    startedOnline()
    return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { home ->
        waitUntil("the home header") { home.findViewById<View>(R.id.user_btn) != null }
        // Lets the home's own pending calls finish, so that none of them can overwrite a host that
        // the test changes afterwards.
        settle()
    }
}

/** The screen the home navigation shows now, and its view. */
val HomeActivity.page: Fragment get() = supportFragmentManager.fragments[0].childFragmentManager.fragments.last()
/**
 * requireView throws while the page has no view yet, which is why callers wait for a view before
 * using screen.
 */
val HomeActivity.screen: View get() = page.requireView()
fun View.click(id: Int) = findViewById<View>(id).performClick()

/** The avatar on the home header opens the sign-in page; the flip button turns it to the form. */
fun signInForm(home: HomeActivity): LoginDialogFragment {
    // Skips the avatar click when the sign-in page is already shown, as after a try-again, so the
    // helper can be called repeatedly.
    if (home.page !is AuthLoginDialogFragment) home.window.decorView.click(R.id.user_btn)
    waitUntil("the sign-in page") { home.supportFragmentManager.fragments.any { it is Auth0Fragment && it.isResumed } }
    home.screen.click(R.id.flip_btn)
    waitUntil("the form") { home.supportFragmentManager.fragments.any { it is LoginDialogFragment && it.isResumed } }
    // Picks the resumed form, because earlier instances may still be held by the fragment manager.
    return home.supportFragmentManager.fragments.first { it is LoginDialogFragment && it.isResumed } as LoginDialogFragment
}

/**
 * apply returns the form, so callers can reach its views after submitting.
 */
fun signIn(home: HomeActivity, user: String, password: String) = signInForm(home).apply {
    userName.setText(user)
    this.password.setText(password)
    loginButton.performClick()
}

@RunWith(AppTestRunner::class)
class SignInTest {

    @Test
    fun passwordSignInFromHomeStoresTheUserAndRestarts() {
        val home = signedOutHome()
        // The user name keeps a leading space, and the sign-in must still succeed.
        signIn(home, " lee.learner", "Learn3r!pass")
        waitUntil("the restart") { shadowOf(home).peekNextStartedActivity() != null }
        // A successful sign-in restarts the app through StartupActivity; nextStartedActivity also
        // consumes that intent.
        assertEquals(StartupActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        val db = home.realmDB!!
        assertEquals("U1001", db.signedInUser!!.userId)
        assertEquals("lee.learner@learn.example", db.savedUser!!.email)
    }

    @Test
    fun wrongPasswordUnknownUserLockedAndPendingEachShowTheirMessage() {
        val home = signedOutHome()
        val wrong = "The user name or password is not correct."
        for ((user, password, message) in listOf(Triple("lee.learner", "wrong", wrong), Triple("no.body", "x", wrong),
                Triple("lou.locked", "Locked!pass1", wrong), Triple("pat.pending", "Pending!pass1", "User requires approval"))) {
            signIn(home, user, password)
            waitUntil("the message for $user") { home.page is UserNotFoundFragment }
            assertEquals(message, home.screen.findViewById<TextView>(R.id.error_txt).text.toString())
            home.screen.click(R.id.try_again_btn)
            waitUntil("the sign-in page again") { home.page is AuthLoginDialogFragment }
        }
        // None of the four attempts leaves a signed-in session.
        assertFalse(home.agyliaApplication.userProfileService.isSignedIn())
    }

    /** The run does the browser's part: it signs in on the authorize page and hands the redirect to the app. */
    @Test
    fun ssoSignInGivesTheTokenThenTheUserAndSignsThemIn() {
        val home = signedOutHome()
        home.window.decorView.click(R.id.user_btn)
        waitUntil("the SSO page") { home.supportFragmentManager.fragments.any { it is Auth0Fragment } }
        val sso = home.supportFragmentManager.fragments.first { it is Auth0Fragment }
        val web = (sso.requireView() as ViewGroup).getChildAt(0) as WebView
        // Adds the credentials to the URL that the WebView loaded, then requests it directly as a
        // browser would after the user signs in.
        val page = URL(shadowOf(web).lastLoadedUrl + "&username=lee.learner&password=Learn3r!pass").openConnection() as HttpURLConnection
        // The redirect must not be followed, so that its Location header, which is the app's
        // callback carrying the token, can be read.
        page.instanceFollowRedirects = false
        val redirect = page.getHeaderField("Location")
        // true means the client took the callback URL itself instead of letting the WebView load
        // it.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, redirect))
        waitUntil("the restart") { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals("lee.learner", home.realmDB!!.savedUser!!.username)
    }

    /** A token that /userinfo refuses ends on the failure page; a token-only answer in another order signs in. */
    @Test
    fun ssoRefusedTokenShowsTheFailureAndATokenOnlyAnswerInAnyOrderSignsIn() {
        val home = signedOutHome()
        // Waits for a resumed SSO page whose WebView is not the old one, so that after a try-again
        // the stale page from before is not returned.
        fun ssoPage(old: WebView?): WebView {
            if (old == null) home.window.decorView.click(R.id.user_btn)
            lateinit var web: WebView
            waitUntil("the SSO page") {
                val sso = home.supportFragmentManager.fragments.lastOrNull { it is Auth0Fragment && it.isResumed }
                web = (sso?.view as? ViewGroup)?.getChildAt(0) as? WebView ?: return@waitUntil false
                web !== old
            }
            return web
        }
        var web = ssoPage(null)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        // The callback is taken from the redirect_uri that the app itself sent, so the test hands
        // back exactly the URL the app expects.
        val callback = Uri.parse(shadowOf(web).lastLoadedUrl).getQueryParameter("redirect_uri")
        // A made-up token passes the callback step but is refused at /userinfo, which leads to the
        // failure page.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "$callback#access_token=unknown&token_type=Bearer"))
        waitUntil("the failure page") { home.page is UserNotFoundFragment }
        home.screen.click(R.id.try_again_btn)
        web = ssoPage(web)
        val page = URL(shadowOf(web).lastLoadedUrl + "&username=lee.learner&password=Learn3r!pass").openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        val token = page.getHeaderField("Location").substringAfter("access_token=").substringBefore("&")
        // The same token with the parameters in another order and with no id token must still sign
        // in.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "$callback#scope=openid&expires_in=7200&token_type=Bearer&access_token=$token"))
        waitUntil("the restart") { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals("lee.learner", home.realmDB!!.savedUser!!.username)
        val result = shadowOf(home).resultIntent.getSerializableExtra(Auth0Fragment.AUTHENTICATION_RESULT) as AuthenticationActivityResult
        // Only an access token was returned, so the result carries no JSON web token.
        assertEquals(token to null, result.accessToken to result.jsonWebToken)
    }

    /** A reset for an unknown user, a reset and a sign-in with the server out of reach, then a sign-in it refuses: each ends on a message. */
    @Test
    fun failedResetAndSignInRequestsEachShowAMessage() {
        val home = signedOutHome()
        val services = home.agyliaApplication.services
        val papi = services["papi"]!!
        // Each failure ends on the message page; try-again brings back the sign-in page for the
        // next attempt.
        fun message() {
            waitUntil("the message") { home.page is UserNotFoundFragment && home.page.view != null }
            home.screen.click(R.id.try_again_btn)
            waitUntil("the sign-in page") { home.page is AuthLoginDialogFragment }
        }
        // The first pass resets an unknown user with the server reachable; the port is then
        // broken, so the second pass resets with the server out of reach.
        for (user in listOf("no.body", "lee.learner")) {
            signInForm(home).resetPassword.performClick()
            waitUntil("the reset page") { home.page is ResetPasswordFragment }
            (home.page as ResetPasswordFragment).userName.setText(user)
            home.screen.click(R.id.submitButton)
            message()
            services["papi"] = services["papi"]!!.substringBefore(":") + ":1" // no server listens there
        }
        // The port is still broken here, so this sign-in fails because the server cannot be
        // reached.
        signIn(home, "lee.learner", "Learn3r!pass")
        message()
        // The real host is restored first, so that the next failure comes only from the wrong API
        // key.
        services["papi"] = papi
        home.agyliaApplication.applicationScope!!.apiKey = "wrong" // the server answers 401
        signIn(home, "lee.learner", "Learn3r!pass")
        message()
    }

    @Test
    fun resetPasswordShowsTheFinishedPageThenTheSignInPage() {
        val home = signedOutHome()
        signInForm(home).resetPassword.performClick()
        waitUntil("the reset page") { home.page is ResetPasswordFragment }
        (home.page as ResetPasswordFragment).userName.setText("lee.learner")
        home.screen.click(R.id.submitButton)
        waitUntil("the finished page") { home.page is FinishedResetDialog }
        (home.page as FinishedResetDialog).done.performClick()
        waitUntil("the sign-in page") { home.page is AuthLoginDialogFragment }
    }

    @Test
    fun legalDocumentsOnTheSignInFormOpenAsHtmlPdfAndEmail() {
        val home = signedOutHome()
        // The legal documents are downloaded during start-up; order.txt marks that the download
        // has finished.
        waitUntil("the downloaded documents") { File(home.filesDir, "legal-info/order.txt").exists() }
        val list = signInForm(home).legalList
        waitUntil("the list") { list.childCount == 3 }
        // Each row click starts one activity, and nextStartedActivity takes that activity off the
        // queue, so the three results stay in row order.
        val opened = (0..2).map { list.getChildAt(it).performClick(); shadowOf(home).nextStartedActivity }
        assertEquals(File(home.filesDir, "legal-info/Terms of use/terms.html").path, opened[0].getStringExtra("URL"))
        assertEquals(File(home.filesDir, "legal-info/Privacy notice/privacy.pdf").path, opened[1].getStringExtra("FILE"))
        assertEquals("learning@learn.example", opened[2].getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertEquals("Question about the learning app", opened[2].getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
