package com.bravavio.aiows.android.auth.view

import android.view.View
import android.widget.EditText
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountDeletionTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /**
     * Before each test, the auth manager singleton is dropped so it does not hold an earlier
     * test's Application.
     */
    @Before
    fun launch() = TestSignIn.launch()

    /** Opens the screen, asks for the code and confirms [code] in the final dialog; returns the screen. */
    private fun deleteWith(code: (String) -> String): AccountDeletionActivity {
        // Read before the screen opens: the deletion code is addressed to "delete:" plus this id.
        val userId = TestSignIn.auth.getCurrentUserId()!!
        val screen = Robolectric.buildActivity(AccountDeletionActivity::class.java).setup().get()
        // Taken before the send click, so codeFor only looks at messages that arrive after it.
        val since = TestSignIn.outboxSize()
        TestSignIn.await("the send button") { screen.findViewById<View>(R.id.sendCodeButton).takeIf { it.isEnabled } }.performClick()
        // The transform lets a test type the real code or a different one.
        screen.findViewById<EditText>(R.id.codeInput).setText(code(TestSignIn.codeFor("delete:$userId", since)))
        TestSignIn.await("confirm enabled") { screen.findViewById<View>(R.id.confirmButton).takeIf { it.isEnabled } }.performClick()
        // Confirms the final dialog, the newest one shown.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.primary_button).performClick()
        return screen
    }

    /** The mailed deletion code deletes the account: the session ends and the sign-in screen opens. */
    @Test
    fun deletionCodeDeletesAccountAndOpensSignIn() {
        TestSignIn.byEmail("eve@example.com")
        val screen = deleteWith { it }
        val next = TestSignIn.await("the sign-in screen") { shadowOf(screen).nextStartedActivity }
        assertEquals(FirebaseLoginActivity::class.java.name, next.component?.className)
        assertFalse(TestSignIn.auth.isAuthenticated())
    }

    /** A wrong code is refused: the server's refusal is shown and the account stays signed in. */
    @Test
    fun wrongDeletionCodeIsRefused() {
        TestSignIn.byEmail("fay@example.com")
        // Always picks a code that differs from the real one: "000000", or "000001" when the real
        // code is "000000".
        val screen = deleteWith { real -> if (real == "000000") "000001" else "000000" }
        // Waits until the newest toast shows the otp_error_expired text.
        TestSignIn.await("the refusal") { ShadowToast.getTextOfLatestToast()?.takeIf { it == screen.getString(R.string.otp_error_expired) } }
        assertFalse(screen.isFinishing)
        assertTrue(TestSignIn.auth.isAuthenticated())
    }
}
