/*
 * Signs in with an emailed code on FirebaseLoginActivity and checks that continuing both stores
 * the privacy consent and grants diagnostics. Before the click there is no consent record, no
 * diagnostics capture and the permission is UNKNOWN. After it, the record is accepted with the
 * EMAIL_CONTINUE source, the permission is GRANTED with basis main_privacy, and the next started
 * activity is HomeActivity.
 */
package com.bravavio.aiows.android.common.privacy

import android.view.View
import android.widget.EditText
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.auth.view.FirebaseLoginActivity
import com.bravavio.aiows.android.home.view.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Continuing past the sign-in screen's legal notice is the privacy consent; diagnostics follow it. */
@RunWith(RobolectricTestRunner::class)
class MainPrivacyConsentTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun continuingWithAnEmailCodeRecordsTheConsentAndAllowsDiagnostics() {
        TestSignIn.appStart(app)
        // Beyond setup, the window is also given focus.
        val controller = Robolectric.buildActivity(FirebaseLoginActivity::class.java).setup().windowFocusChanged(true)
        val login = controller.get()
        // Before the user continues: no consent, no diagnostics permit.
        assertNull(MainPrivacyConsentStore.get(app).record())
        assertNull(EmasDiagnostics.capture())
        assertEquals(DiagnosticsAuthorization.Permission.UNKNOWN, MainPrivacyConsentStore.permission(app))

        val email = "consent@example.com"
        // Taken before the code is sent, and passed with the email to codeFor when reading the
        // code back.
        val since = TestSignIn.outboxSize()
        login.findViewById<EditText>(R.id.emailInput).setText(email)
        login.findViewById<View>(R.id.sendOtpButton).performClick()
        login.findViewById<EditText>(R.id.otpInput).setText(TestSignIn.codeFor(email, since))
        // await returns the continue button only once it is enabled, and only then is it clicked.
        TestSignIn.await("Continue to arm", stepMs = 50) { login.findViewById<View>(R.id.verifyOtpButton).takeIf { it.isEnabled } }.performClick()

        // The !! asserts that a record now exists, after the earlier check that there was none.
        val receipt = MainPrivacyConsentStore.get(app).record()!!
        assertEquals(true, receipt.accepted)
        assertEquals(MainPrivacyConsent.Source.EMAIL_CONTINUE, receipt.source)
        assertEquals(DiagnosticsAuthorization.Permission.GRANTED, MainPrivacyConsentStore.permission(app))
        assertEquals("main_privacy", MainPrivacyConsentStore.basis(app))
        // Waits for the login screen to start its next activity, then requires that activity to be
        // HomeActivity.
        TestSignIn.await("home", stepMs = 50) { shadowOf(login).nextStartedActivity }
            .let { assertEquals(HomeActivity::class.java.name, it.component?.className) }
    }
}
