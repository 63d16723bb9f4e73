package com.bravavio.aiows.android.auth.view

import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.TestKeyStore
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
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
class SmsSignInTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            TestKeyStore.install()
            // BackendStandIn.start returns the port it listens on, and the app reads its API
            // origin from this property.
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    @Before
    fun signedOut() {
        TestSignIn.appStart(RuntimeEnvironment.getApplication())
    }

    private fun <T> await(what: String, read: () -> T?): T = TestSignIn.await(what, stepMs = 50, read = read)

    /** Opens the SMS tab and asks for a code; the test plays the captcha page, which answers through its JS bridge. */
    private fun smsTab(): FirebaseLoginActivity {
        val activity = Robolectric.buildActivity(FirebaseLoginActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.loginTabSms).performClick()
        await("the SMS tab") { activity.findViewById<EditText>(R.id.phoneInput) }
        return activity
    }

    private fun sendCode(activity: FirebaseLoginActivity, phone: String): Button {
        activity.findViewById<EditText>(R.id.phoneInput).setText(phone)
        val send = activity.findViewById<Button>(R.id.sendSmsOtpButton)
        send.performClick()
        // The as? cast yields null until a DialogFragment with this tag exists, so the await keeps
        // polling.
        val captcha = await("the captcha") {
            activity.supportFragmentManager.findFragmentByTag("CaptchaWebViewDialog") as? DialogFragment
        }
        // The WebView lives in the dialog's window, so it can only be found once the dialog has
        // been created.
        val web = await("the captcha page") { captcha.dialog?.findViewById<WebView>(R.id.captchaWebView) }
        val bridge = shadowOf(web).getJavascriptInterface("HeraCaptcha")
        // getDeclaredMethod looks on the bridge class itself, and isAccessible lets reflection
        // call the method even if it is not public. The token "captcha-passed" stands for what the
        // page would pass.
        bridge.javaClass.getDeclaredMethod("onVerified", String::class.java).apply { isAccessible = true }
            .invoke(bridge, "captcha-passed")
        return send
    }

    /**
     * Takes the newest message that names the number; for "… code is 123456 …" the regex yields
     * "123456". It stays null until the text arrives, so the await keeps polling.
     */
    private fun smsCode(phone: String): String = await("the SMS") {
        BackendStandIn.outbox.lastOrNull { it.contains(phone) }?.let { Regex("code is (\\d{6})").find(it)?.groupValues?.get(1) }
    }

    /** Sign-in by SMS code: captcha, send, the resend countdown, the texted code, home. */
    @Test
    fun smsCodeSignsInAndOpensHome() {
        val phone = "+12025550123"
        val activity = smsTab()
        val send = sendCode(activity, phone)
        val code = smsCode(phone)
        // A countdown label holds text such as ": 59", and the send button must be disabled while
        // it runs.
        await("the resend countdown") { send.takeIf { it.text.contains(": 5") } }
        assertFalse(send.isEnabled)

        activity.findViewById<EditText>(R.id.smsOtpInput).setText(code)
        activity.findViewById<android.view.View>(R.id.verifySmsOtpButton).performClick()
        val next = await("the next screen") { shadowOf(activity).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, next.component?.className)
    }

    /** A number too short for its region is refused before any captcha; a wrong texted code comes back as otp/invalid. */
    @Test
    fun shortNumberAndWrongSmsCodeShowTheirErrors() {
        val activity = smsTab()
        // "+1202555" is too short for its region, so it is refused with a toast before any
        // captcha.
        activity.findViewById<EditText>(R.id.phoneInput).setText("+1202555")
        activity.findViewById<android.view.View>(R.id.sendSmsOtpButton).performClick()
        assertEquals(activity.getString(R.string.otp_error_invalid_phone), ShadowToast.getTextOfLatestToast())

        val phone = "+12025550188"
        sendCode(activity, phone)
        // Each digit d becomes 9 − d, so "123456" becomes "876543". Because 9 is odd, every digit
        // differs from the real code.
        val wrong = smsCode(phone).map { '0' + ('9' - it) }.joinToString("")
        activity.findViewById<EditText>(R.id.smsOtpInput).setText(wrong)
        // The text can arrive before the app has the send reply; Continue arms once it has.
        await("Continue to arm") { activity.findViewById<android.view.View>(R.id.verifySmsOtpButton).takeIf { it.isEnabled } }.performClick()
        // The server's refusal of a wrong code is shown as the otp_error_expired text, and no next
        // screen is started.
        await("the error") { ShadowToast.getTextOfLatestToast()?.takeIf { it == activity.getString(R.string.otp_error_expired) } }
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
