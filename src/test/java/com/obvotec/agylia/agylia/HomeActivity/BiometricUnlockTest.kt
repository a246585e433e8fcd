package com.obvotec.agylia.agylia.HomeActivity

import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricPrompt
import com.obvotec.agylia.agylia.FailedAuthActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.testing.AppTestRunner
import com.obvotec.agylia.agylia.testing.signedIn
import com.obvotec.agylia.agylia.testing.waitUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class BiometricUnlockTest {

    @Test
    fun signedInUserIsAskedOnceThenPromptedAndAnErrorOpensFailedAuthWithTheReason() {
        val app = signedIn().agyliaApplication
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelled by user")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val failed = shadowOf(home).nextStartedActivity
        assertEquals(FailedAuthActivity::class.java.name, failed.component!!.className)
        val screen = Robolectric.buildActivity(FailedAuthActivity::class.java, failed).setup().get()
        assertEquals("Cancelled by user", screen.findViewById<TextView>(R.id.failed_reason_txt).text.toString())

        // Asked once: the next start prompts at once.
        val prompt = ShadowBiometricPrompt.getCurrentPrompt()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitUntil("the next prompt") { ShadowBiometricPrompt.getCurrentPrompt().let { it != null && it !== prompt } }
        assertSame(ask, ShadowDialog.getLatestDialog())
    }
}
