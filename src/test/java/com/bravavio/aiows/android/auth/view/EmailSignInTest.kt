package com.bravavio.aiows.android.auth.view

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmailSignInTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    private fun <T> await(what: String, read: () -> T?): T {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            read()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Sign-in by e-mail code: the code the server mails is typed in, and the app goes home. */
    @Test
    fun emailCodeSignsInAndOpensHome() {
        val activity = Robolectric.buildActivity(FirebaseLoginActivity::class.java).setup().get()
        val email = "ana@example.com"
        activity.findViewById<EditText>(R.id.emailInput).setText(email)
        activity.findViewById<android.view.View>(R.id.sendOtpButton).performClick()
        val code = await("the mailed code") {
            BackendStandIn.outbox.lastOrNull { it.contains(email) }?.let { Regex("code is (\\d{6})").find(it)?.groupValues?.get(1) }
        }
        activity.findViewById<EditText>(R.id.otpInput).setText(code)
        activity.findViewById<android.view.View>(R.id.verifyOtpButton).performClick()
        val next: Intent = await("the next screen") { shadowOf(activity).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, next.component?.className)
    }
}
