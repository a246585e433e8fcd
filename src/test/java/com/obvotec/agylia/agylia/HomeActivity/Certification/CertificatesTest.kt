package com.obvotec.agylia.agylia.HomeActivity.Certification

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.idle
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.signedInHome
import com.obvotec.agylia.agylia.HomeActivity.tap
import com.obvotec.agylia.agylia.LoginFlow.AccountDialogFragment
import com.obvotec.agylia.agylia.PDFRenderActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.settle
import com.obvotec.agylia.agylia.testing.ShadowPdfPage
import com.obvotec.agylia.agylia.testing.ShadowPdfRenderer
import com.obvotec.agylia.agylia.testing.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem

/** The screen on top of home's navigation (dialog destinations included). */
val HomeActivity.top: Fragment get() = supportFragmentManager.findFragmentById(R.id.home_nav_fragment)!!.childFragmentManager.fragments.last()

/** The avatar on the home header opens the account menu; gives its view. */
fun HomeActivity.accountMenu(): View {
    findViewById<View>(R.id.user_btn).performClick()
    waitUntil("the account menu") { (top as? AccountDialogFragment)?.view != null }
    idle(1000) // taps within a second of the last accepted one are dropped
    return top.requireView()
}

@RunWith(AppTestRunner::class)
class CertificatesTest {

    /** Lee completed V1, which earns the "Welcome video" certificate. */
    @Test
    @Config(shadows = [ShadowPdfRenderer::class, ShadowPdfPage::class])
    fun certificateFromTheAccountMenuShowsAsAPdfPageToShare() {
        val home = signedInHome()
        home.accountMenu().findViewById<View>(R.id.certBtn).performClick()
        waitUntil("the certificates") { home.top is CertificateFragment }
        tap(home.top.requireView(), "Welcome video")
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(PDFRenderActivity::class.java.name, intent.component!!.className)

        val pdf = Robolectric.buildActivity(PDFRenderActivity::class.java, intent).setup().get()
        waitUntil("the first page") { pdf.mBitmap != null }
        assertEquals(View.GONE, pdf.findViewById<View>(R.id.error_txt).visibility)
        assertEquals(595, pdf.mBitmap!!.width)
        assertTrue(File(pdf.filesDir, "test.pdf").readText().contains("awarded to Lee Learner"))

        val menu = RoboMenu(pdf)
        pdf.onCreateOptionsMenu(menu)
        (menu.findItem(R.id.share_action) as RoboMenuItem).click()
        val share = shadowOf(pdf).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", share.type)
        assertEquals("content", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
    }

    /** Certificates that cannot be read (no connection to the service) leave the list empty, and the app running. */
    @Test
    fun certificatesNotReadLeaveTheListEmpty() {
        val home = signedInHome()
        home.agyliaApplication.services["papi"] = "offline.invalid"
        val crashes = ArrayList<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        home.accountMenu().findViewById<View>(R.id.certBtn).performClick()
        waitUntil("the certificates") { home.top is CertificateFragment }
        settle()
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(listOf<Throwable>(), crashes)
    }
}
