package com.bravavio.aiows.android.auth.view

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.TestKeyStore
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmailSignInTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            TestKeyStore.install()
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    @Before
    fun signedOut() {
        TestSignIn.appStart(RuntimeEnvironment.getApplication())
    }

    /** Runs the main looper, moving its clock in small steps (the sign-in holds 1 s before going home). */
    private fun <T> await(what: String, read: () -> T?): T = TestSignIn.await(what, stepMs = 50, read = read)

    private fun codeFor(login: String): String = await("the mailed code") {
        BackendStandIn.outbox.lastOrNull { it.contains(login) }?.let { Regex("code is (\\d{6})").find(it)?.groupValues?.get(1) }
    }

    /** Sign-in by e-mail code: send, the resend countdown, the mailed code typed in, and the app goes home. */
    @Test
    fun emailCodeSignsInAndOpensHome() {
        val activity = Robolectric.buildActivity(FirebaseLoginActivity::class.java).setup().get()
        val email = "ana@example.com"
        activity.findViewById<EditText>(R.id.emailInput).setText(email)
        val send = activity.findViewById<Button>(R.id.sendOtpButton)
        send.performClick()
        codeFor(email)
        await("the resend countdown") { send.takeIf { it.text.contains(": 5") } }
        assertFalse(send.isEnabled)

        // The 60 s window over, the button sends again and the newer code is the one that counts.
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertEquals(activity.getString(R.string.unified_auth_send_code), send.text.toString())
        send.performClick()
        val code = await("a second code") { codeFor(email).takeIf { BackendStandIn.outbox.count { m -> m.contains(email) } == 2 } }
        await("the new countdown") { send.takeIf { !it.isEnabled } }

        activity.findViewById<EditText>(R.id.otpInput).setText(code)
        activity.findViewById<android.view.View>(R.id.verifyOtpButton).performClick()
        val next: Intent = await("the next screen") { shadowOf(activity).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, next.component?.className)
    }

    /** A malformed address is refused before sending; a wrong code comes back from the server and is mapped. */
    @Test
    fun badAddressAndWrongCodeShowTheirErrors() {
        val activity = Robolectric.buildActivity(FirebaseLoginActivity::class.java).setup().get()
        val emailInput = activity.findViewById<EditText>(R.id.emailInput)
        emailInput.setText("ben@")
        activity.findViewById<android.view.View>(R.id.sendOtpButton).performClick()
        assertEquals(activity.getString(R.string.otp_error_invalid_email), ShadowToast.getTextOfLatestToast())

        val email = "ben@example.com"
        emailInput.setText(email)
        activity.findViewById<android.view.View>(R.id.sendOtpButton).performClick()
        val wrong = codeFor(email).map { '0' + ('9' - it) }.joinToString("")
        activity.findViewById<EditText>(R.id.otpInput).setText(wrong)
        // The mail can arrive before the app has the send reply; Continue arms once it has.
        await("Continue to arm") { activity.findViewById<android.view.View>(R.id.verifyOtpButton).takeIf { it.isEnabled } }.performClick()
        await("the error") { ShadowToast.getTextOfLatestToast()?.takeIf { it == activity.getString(R.string.otp_error_expired) } }
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
