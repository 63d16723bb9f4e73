/*
 * Drives the account-binding screens under Robolectric, with TestSignIn.backend() run once per
 * class and TestSignIn.launch() before each test. Each test signs in by one channel, opens a bind
 * screen, types an address or number, and takes the code from messages TestSignIn finds after a
 * recorded outbox size. Every wait polls a view or activity state through TestSignIn.await rather
 * than sleeping. The e-mail bind is checked on a fresh account settings screen, the phone bind
 * through the auth manager's bound identities, and the refusals through a toast and a dialog with
 * no code sent.
 */
package com.bravavio.aiows.android.auth.view

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.home.view.AccountSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BindIdentityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Before
    fun launch() = TestSignIn.launch()

    /**
     * Builds account settings and waits until the bind e-mail button is enabled, which is taken as
     * the sign that the identity read has finished, so the status texts read afterwards reflect
     * it.
     */
    private fun settings(): AccountSettingsActivity {
        val activity = Robolectric.buildActivity(AccountSettingsActivity::class.java).setup().get()
        TestSignIn.await("the identity read") {
            activity.takeIf { it.findViewById<View>(R.id.btn_bind_email).isEnabled }
        }
        return activity
    }

    /**
     * Reads a TextView's text as a plain String so it can be compared with getString results.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Account settings show the third-party bind states; binding an e-mail by its mailed code shows it there. */
    @Test
    fun bindEmailByMailedCodeShowsOnAccountSettings() {
        // The account is signed in by phone only, so the e-mail, Google and Apple states all start
        // unbound.
        TestSignIn.byPhone("+14155550101")
        val before = settings()
        assertEquals(before.getString(R.string.settings_email_unbound), before.text(R.id.tv_email_status))
        assertEquals(before.getString(R.string.settings_google_unbound), before.text(R.id.tv_google_status))
        assertEquals(before.getString(R.string.settings_apple_unbound), before.text(R.id.tv_apple_status))

        before.findViewById<View>(R.id.btn_bind_email).performClick()
        // Robolectric records the started intent instead of launching it; the bind screen is then
        // built from that same intent.
        val intent: Intent = shadowOf(before).nextStartedActivity
        val bind = Robolectric.buildActivity(BindEmailActivity::class.java, intent).setup().get()
        // The outbox size is noted before sending, so codeFor looks only at messages added after
        // this point.
        val since = TestSignIn.outboxSize()
        bind.findViewById<EditText>(R.id.emailInput).setText("bea@example.com")
        bind.findViewById<View>(R.id.sendEmailOtpButton).performClick()
        bind.findViewById<EditText>(R.id.emailOtpInput).setText(TestSignIn.codeFor("bea@example.com", since))
        // Confirm is enabled only once the send reply has come back, so the test waits for that
        // before clicking.
        TestSignIn.await("Confirm to arm") { bind.findViewById<View>(R.id.confirmButton).takeIf { it.isEnabled } }.performClick()
        TestSignIn.await("the bind screen to close") { bind.takeIf { it.isFinishing } }
        assertEquals(Activity.RESULT_OK, shadowOf(bind).resultCode)

        assertEquals("b***@example.com", settings().text(R.id.tv_email_status))
    }

    /** Bind phone: the captcha page's token (played here as the page would call its bridge) leads to the SMS code. */
    @Test
    fun bindPhoneBySmsCodeAfterCaptcha() {
        // Signed in by e-mail, so the account has no phone yet to clash with the one bound here.
        TestSignIn.byEmail("cid@example.com")
        val bind = Robolectric.buildActivity(BindPhoneActivity::class.java).setup().get()
        val since = TestSignIn.outboxSize()
        bind.findViewById<EditText>(R.id.phoneInput).setText("+14155550102")
        bind.findViewById<View>(R.id.sendSmsOtpButton).performClick()
        // The send click opens a captcha dialog fragment tagged "CaptchaWebViewDialog"; the await
        // returns its view once it exists.
        val captcha = TestSignIn.await("the captcha dialog") {
            (bind as FragmentActivity).supportFragmentManager.findFragmentByTag("CaptchaWebViewDialog")?.view
        }
        // The captcha WebView's JavaScript interface is registered under "HeraCaptcha". Calling
        // its onVerified by reflection with a token plays what the page would do and lets the app
        // go on to request the SMS code.
        val bridge = shadowOf(captcha.findViewById<WebView>(R.id.captchaWebView)).getJavascriptInterface("HeraCaptcha")
        bridge.javaClass.getMethod("onVerified", String::class.java).apply { isAccessible = true }.invoke(bridge, "captcha-ok")
        bind.findViewById<EditText>(R.id.smsOtpInput).setText(TestSignIn.codeFor("+14155550102", since))
        TestSignIn.await("Confirm to arm") { bind.findViewById<View>(R.id.confirmButton).takeIf { it.isEnabled } }.performClick()
        TestSignIn.await("the bind screen to close") { bind.takeIf { it.isFinishing } }

        // The bound phone is read from getBoundIdentities; getOrThrow fails the test if that call
        // failed.
        assertEquals("+14155550102", TestSignIn.drive { TestSignIn.auth.getBoundIdentities() }.getOrThrow().phone)
    }

    /** An address the app cannot accept is refused on the screen; one that belongs to another account is refused by the server. */
    @Test
    fun bindEmailRefusesBadAddressAndAnotherAccountsAddress() {
        TestSignIn.byEmail("dee@example.com")
        TestSignIn.byPhone("+14155550103")
        val bind = Robolectric.buildActivity(BindEmailActivity::class.java).setup().get()
        val since = TestSignIn.outboxSize()
        // Without "@" the address is refused on the screen with a toast, before any request.
        bind.findViewById<EditText>(R.id.emailInput).setText("dee.example.com")
        bind.findViewById<View>(R.id.sendEmailOtpButton).performClick()
        assertEquals(bind.getString(R.string.otp_error_invalid_email), ShadowToast.getTextOfLatestToast())

        bind.findViewById<EditText>(R.id.emailInput).setText("dee@example.com")
        bind.findViewById<View>(R.id.sendEmailOtpButton).performClick()
        // The server refuses the other account's address and the app shows a dialog. The unchanged
        // outbox size shows no code was mailed, and the screen stays open.
        val dialog = TestSignIn.await("the refusal") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertEquals(since, TestSignIn.outboxSize())
        assertFalse(bind.isFinishing)
        assertEquals(true, TestSignIn.shows(dialog.window!!.decorView, bind.getString(R.string.bind_email_error_already_bound)))
    }
}
