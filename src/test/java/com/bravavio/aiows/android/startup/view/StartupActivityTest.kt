package com.bravavio.aiows.android.startup.view

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.auth.view.FirebaseLoginActivity
import com.bravavio.aiows.android.auth.TestKeyStore
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            TestKeyStore.install()
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signedOut() {
        // The auth manager is a process singleton: a session from an earlier test would carry over.
        TestSignIn.appStart(app)
    }

    /** Waits in real time while the main looper runs what IO work posts back; the clock stays put. */
    private fun <T> await(what: String, read: () -> T?): T = TestSignIn.await(what, stepMs = 0, read = read)

    /** The launcher intent, then the brand hold (800 ms) in small steps, well short of the 5 s fallback. */
    private fun launch(): Intent {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(StartupActivity::class.java, launch).setup().get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        return await("the start's route") { shadowOf(activity).nextStartedActivity }
    }

    private fun next(activity: Activity): Intent = await("the next screen") { shadowOf(activity).nextStartedActivity }

    @Test
    fun firstInstallShowsWelcomeThenSignIn() {
        assertTrue(app is HeraApp)
        val welcome = launch()
        assertEquals(FirstInstallWelcomeActivity::class.java.name, welcome.component?.className)

        val screen = Robolectric.buildActivity(FirstInstallWelcomeActivity::class.java, welcome).setup().get()
        screen.findViewById<android.view.View>(R.id.continueButton).performClick()
        assertEquals(FirebaseLoginActivity::class.java.name, next(screen).component?.className)

        // Welcome seen, still signed out: the launcher goes straight to sign-in, with no recovery notice.
        val again = launch()
        assertEquals(FirebaseLoginActivity::class.java.name, again.component?.className)
        assertFalse(again.getBooleanExtra(FirebaseLoginActivity.EXTRA_SESSION_RECOVERY_FAILED, false))
    }

    @Test
    fun signedInUserGoesHome() {
        TestSignIn.signIn(app, "start@example.com")
        assertTrue(HybridAuthManager.getInstance(app).isAuthenticated())

        assertEquals(HomeActivity::class.java.name, launch().component?.className)
    }
}
