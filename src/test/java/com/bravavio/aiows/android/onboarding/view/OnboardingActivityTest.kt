package com.bravavio.aiows.android.onboarding.view

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.auth.TestKeyStore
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

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Installed before any test, ahead of any sign-in key use.
            TestKeyStore.install()
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    /**
     * A getter, so each access reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signedOut() {
        // Runs before each test: appStart, then online, so every test begins from a fresh
        // signed-out start.
        TestSignIn.appStart(app)
        TestSignIn.online(app)
    }

    /**
     * A new account at home is sent to onboarding (the backend has no About-You for it); name and role,
     * the intro answer, the About-You draft saved, and home opens.
     */
    @Test
    fun newAccountOnboardsThenGoesHome() {
        TestSignIn.signIn(app, "new.user@example.com")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // await polls until a non-null value comes back; takeIf returns null for any started
        // activity other than onboarding, so polling continues.
        val onboarding = await("onboarding") {
            shadowOf(home).nextStartedActivity?.takeIf { it.component?.className == OnboardingActivity::class.java.name }
        }
        // Built from the captured intent, so onboarding receives whatever extras home put on it.
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java, onboarding).setup().get()
        // Local helper that waits until the view exists; the wait message uses the view's resource
        // entry name.
        fun <T : View> view(id: Int): T = await("view ${app.resources.getResourceEntryName(id)}") { activity.findViewById<T>(id) }

        val name = view<EditText>(R.id.identityNameInput)
        val next = view<View>(R.id.identityContinueBtn)
        name.setText("   ")
        // A whitespace-only name keeps Continue disabled.
        assertFalse(next.isEnabled)
        name.setText("Ana Lima")
        view<EditText>(R.id.identityRoleInput).setText("Engineer")
        next.performClick()

        view<EditText>(R.id.introTextInput).setText("i build bridges")
        view<View>(R.id.introSubmitBtn).performClick()
        // Polls until the draft field exists and has non-empty text.
        val draft = await("the draft") { activity.findViewById<EditText>(R.id.aboutDraftInput)?.text?.toString()?.takeIf { it.isNotEmpty() } }
        assertEquals("Engineer. I build bridges.", draft)
        view<View>(R.id.aboutSaveBtn).performClick()

        // Waits until saving starts the next activity.
        val done: Intent = await("home") { shadowOf(activity).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, done.component?.className)
    }
}
