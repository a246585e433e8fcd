/*
 * Opens the forum, chatbot, learner portal and web pages from the signed-in home and checks what
 * they load, with the test acting as the browser. It fetches loaded addresses over
 * HttpURLConnection without following redirects, resolves them by hand, and calls the web view
 * client's callbacks itself. The forum test traces a single sign-on exchange. The forum redirects
 * with a Base64 sso request, and the app answers with a payload that keeps the request's first
 * parameter, adds the learner's external_id and email, and signs it with HMAC-SHA256 under the API
 * key. Other tests cover signed chatbot and portal pages, style injection, link handling, web view
 * debugging and window handling.
 */
package com.obvotec.agylia.agylia

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.util.Base64
import android.webkit.WebView
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.ForumFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.idle
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.item
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.shown
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.signedInHome
import com.obvotec.agylia.agylia.HomeActivity.openHome
import com.obvotec.agylia.agylia.HomeActivity.rows
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.startedOnline
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowToast

/** Forum, chatbot, learner portal and web pages, opened from the Featured row's cards; the test plays the web view. */
@RunWith(AppTestRunner::class)
class WebContentTest {

    /** The page at [url] as the web view asks for it: its status, body and redirect. */
    private fun fetch(url: String, cookie: String = ""): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false; setRequestProperty("Cookie", cookie) }

    /**
     * HttpURLConnection throws from inputStream for status codes of 400 and above, so those bodies
     * are read from errorStream instead.
     */
    private fun HttpURLConnection.body() = String((if (responseCode < 400) inputStream else errorStream).readBytes())

    /**
     * Returns the HMAC-SHA256 of data under key as lower-case hex, two digits per byte, the form
     * the sso sig parameter is compared in.
     */
    private fun hmac(key: String, data: String) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key.toByteArray(), "HmacSHA256")); doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Searches every row's entries for the one with this ref. first throws if no card has it.
     */
    private fun featured(home: HomeActivity, ref: String) = home.rows.flatMap { it.entries }.first { it.ref == ref }.action

    @Test
    fun forumAnswersTheSignOnRequestWithTheSignedLearnerAndGuestsAreWarned() {
        // Without a signed-in learner, asking for the forum shows the unauthed warning toast
        // instead of opening a page.
        startedOnline()
        val guest = openHome()
        guest.controller.performAction("forum://open?loc=https://forum.learn.example/")
        assertEquals(guest.getString(R.string.unauthed_forum_warning), ShadowToast.getTextOfLatestToast())

        val home = signedInHome()
        home.controller.performAction(featured(home, "forum"))
        idle()
        val web = (home.shown as ForumFragment).requireView().findViewById<WebView>(R.id.webview)
        // Fetched with no cookie, the forum answers with a 302 whose Location carries the sso
        // request.
        val first = fetch(shadowOf(web).lastLoadedUrl)
        assertEquals(302, first.responseCode)
        // Location is resolved against the loaded address in case it is relative.
        val request = Uri.parse(URL(URL(shadowOf(web).lastLoadedUrl), first.getHeaderField("Location")).toString())
        // Handing the redirect to the client lets the app answer the sign-on request; its answer
        // is the next address the web view loads.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request.toString())

        val answer = Uri.parse(shadowOf(web).lastLoadedUrl)
        // Flag 0 is Base64.DEFAULT.
        val asked = String(Base64.decode(request.getQueryParameter("sso"), 0))
        assertEquals("https://forum.learn.example/session/sso_login", answer.toString().substringBefore('?'))
        // sso is cut from the raw address rather than taken from getQueryParameter, so the
        // signature is checked over the exact encoded text that was sent.
        val sso = answer.toString().substringAfter("sso=").substringBefore("&sig=")
        assertEquals(hmac(home.agyliaApplication.applicationScope!!.apiKey!!, sso), answer.getQueryParameter("sig"))
        val payload = String(Base64.decode(sso, 0))
        // The payload must begin with the request's first parameter followed by external_id, and
        // must include an email field. It is passed as the failure message so a mismatch shows it.
        assertTrue(payload, payload.startsWith(asked.substringBefore('&') + "&external_id=") && "email=" in payload)
        val login = fetch(answer.toString())
        assertEquals(302, login.responseCode)
        // Only the name=value part of the login's Set-Cookie is sent back, which is enough for the
        // forum to know the session.
        val forum = fetch("https://forum.learn.example/", login.getHeaderField("Set-Cookie").substringBefore(';'))
        assertTrue(forum.body().contains("Signed in as"))
    }

    @Test
    fun chatbotAndLearnerPortalLoadTheirSignedPagesAndThePortalGetsTheStyle() {
        val home = signedInHome()
        home.controller.performAction(featured(home, "chatbot"))
        // The chatbot activity is built from the intent that the home screen started.
        val bot = Robolectric.buildActivity(ChatBotActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val chat = fetch(shadowOf(bot.findViewById<WebView>(R.id.webview)).lastLoadedUrl).body()
        // The signed chat page greets the learner by the profile's forname.
        assertTrue(chat, "Hello " + home.agyliaApplication.userProfileService.getUserProfileFromRealm()!!.forname + "," in chat)

        home.controller.performAction(featured(home, "portal"))
        val portal = Robolectric.buildActivity(LearnerPortalActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val web = portal.findViewById<WebView>(R.id.webview)
        val url = shadowOf(web).lastLoadedUrl
        assertEquals(200, fetch(url).responseCode)
        // the page's script sends the hash and sso from its address to /sso/verify
        val (hash, sso) = Regex("/hash/([0-9a-f]+)\\?sso=(.*)$").find(url)!!.destructured
        // sso is URL-encoded again because it is sent as a query value.
        val verify = fetch("https://portal.learn.example/sso/verify?sso=" + URLEncoder.encode(sso, "UTF-8") + "&hash=" + hash)
        assertTrue(verify.responseCode == 200 && "lee.learner" in verify.body())
        // Finishing the page makes the portal inject the style script. The script must contain
        // style.css as Base64 with NO_WRAP, so it has no line breaks.
        shadowOf(web).webViewClient.onPageFinished(web, url)
        val css = Base64.encodeToString(File("src/main/assets/style.css").readBytes(), Base64.NO_WRAP)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains(css))
    }

    @Test
    fun webLinksOpenTheirAddressAndHtmlPagesLoadWebOrLocalFiles() {
        val home = signedInHome()
        home.controller.performAction(featured(home, "welcome"))
        // The welcome card starts an activity whose data is the article address.
        assertEquals("https://portal.learn.example/articles/welcome.html", shadowOf(home).nextStartedActivity.dataString)
        // Opening link item L1 starts an activity on its linkText.
        home.controller.openContent(home.item("L1"), true)
        assertEquals(home.item("L1").linkText, shadowOf(home).nextStartedActivity.dataString)

        // Builds an HTMLActivity with the URL extra and returns what its web view loaded.
        fun html(url: String) = shadowOf(Robolectric.buildActivity(HTMLActivity::class.java, Intent().putExtra("URL", url)).setup().get()
            .findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertEquals("https://portal.learn.example/articles/welcome.html", html("https://portal.learn.example/articles/welcome.html"))
        val page = File(home.filesDir, "page.html").apply { writeText("<p>hi</p>") }
        assertEquals("file://" + page.path, html(page.path))
    }

    @Test
    @Config(shadows = [DebuggingWebView::class])
    fun portalAndHtmlPagesKeepDebuggingOffAndThePortalTakesScriptWindowsAndAPickerAnswerAfterATurn() {
        val home = signedInHome()
        Robolectric.buildActivity(HTMLActivity::class.java, Intent().putExtra("URL", "https://portal.learn.example/articles/welcome.html")).setup()
        // The HTML page must set debugging to false explicitly, not merely leave it unset.
        assertEquals(false, DebuggingWebView.debugging)
        // Resetting to null makes the next check prove that the portal turns debugging off itself.
        DebuggingWebView.debugging = null
        home.controller.performAction(featured(home, "portal"))
        val portal = Robolectric.buildActivity(LearnerPortalActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        assertEquals(false, DebuggingWebView.debugging)

        // the page's script opens a window: no link was tapped
        val web = portal.get().findViewById<WebView>(R.id.webview)
        // An UNKNOWN_TYPE hit with no extra means no link lay under the touch.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        // With no link tapped, the portal refuses to create the window and returns false.
        assertFalse(shadowOf(web).webChromeClient.onCreateWindow(web, false, false, Message()))
        // the file picker answers a portal made again while it was open
        shadowOf(web).webChromeClient.onShowFileChooser(web, {}, null)
        // The activity is rebuilt while the file chooser is open. The result below goes to the new
        // instance and must be handled without throwing.
        portal.recreate()
        shadowOf(portal.get()).callOnActivityResult(portal.get().FILE_CHOOSER_RESULT_CODE, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/photo.jpg")))
    }
}
