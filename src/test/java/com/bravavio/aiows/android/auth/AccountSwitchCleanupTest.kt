package com.bravavio.aiows.android.auth

import android.view.View
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.view.FirebaseLoginActivity
import com.bravavio.aiows.android.common.quota.QuotaResetDate
import com.bravavio.aiows.android.home.view.AppSettingsActivity
import com.bravavio.aiows.android.subscription.view.SubscriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountSwitchCleanupTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Before
    fun launch() = TestSignIn.launch()

    private val app get() = RuntimeEnvironment.getApplication()

    /** The subscription screen keeps the signed-in user's quota reset date, as it does on a phone. */
    private fun openSubscription() {
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java).setup()
        TestSignIn.await("the quota reset date") { QuotaResetDate.formatted(app) }
        screen.pause().stop().destroy()
    }

    /** Sign-out from the app settings: the session ends on the server and here, and sign-in opens. */
    private fun signOut() {
        val settings = Robolectric.buildActivity(AppSettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.btn_log_out).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.primary_button).performClick()
        val next = TestSignIn.await("the sign-in screen") { shadowOf(settings).nextStartedActivity }
        assertEquals(FirebaseLoginActivity::class.java.name, next.component?.className)
        assertFalse(TestSignIn.auth.isAuthenticated())
    }

    /** Sign-out, then another account signs in: the clean-up steps drop the first user's data. */
    @Test
    fun signOutThenOtherAccountDropsFirstUsersData() {
        TestSignIn.byEmail("gus@example.com")
        openSubscription()
        signOut()
        TestSignIn.byEmail("hal@example.com")
        assertNull(QuotaResetDate.formatted(app))
    }

    /** The same user signing back in takes the fast path: nothing of theirs is cleaned up. */
    @Test
    fun sameUserSigningBackInKeepsData() {
        val first = TestSignIn.byEmail("ida@example.com")
        openSubscription()
        signOut()
        assertEquals(first, TestSignIn.byEmail("ida@example.com"))
        assertNotNull(QuotaResetDate.formatted(app))
    }
}
