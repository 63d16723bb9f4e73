package com.bravavio.aiows.android.auth

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.auth.TestSignIn.onIo
import com.bravavio.aiows.android.auth.view.FirebaseLoginActivity
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
class SessionExpiryTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // The key store goes in first so the app's encrypted credential store can open;
            // start(0) takes a free port, and that port becomes the app's API origin.
            TestKeyStore.install()
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    /**
     * Getters, so each read resolves against the current test's Application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val auth get() = HybridAuthManager.getInstance(app)

    @Before
    fun signedOut() {
        // Logs out any session an earlier test left in the process-wide auth manager; online marks
        // the network as validated internet.
        TestSignIn.appStart(app)
        TestSignIn.online(app)
    }

    /** The hour passes: the stored access token's expiry lies behind it. */
    private fun expire(email: String) = TestSignIn.signIn(app, email)
        .copy(expiresAt = System.currentTimeMillis() - 60_000)
        .also { auth.tokenManager.saveSession(it) }

    /** Home opened with an expired access token: the token is refreshed through the backend and works there. */
    @Test
    fun expiredTokenIsRefreshed() {
        val expired = expire("renew@example.com")
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        val renewed = await("a refreshed session") {
            // Only a refresh replaces the idToken, so a differing one marks the renewed session.
            auth.tokenManager.getCurrentSession()?.takeIf { it.idToken != expired.idToken }
        }
        assertTrue(auth.isAuthenticated())
        assertEquals(expired.userId, renewed.userId)
        assertTrue(onIo("a call with the new token") { auth.getBoundIdentities() }.isSuccess)
    }

    /** A refresh token the backend no longer takes (already spent): the session ends and sign-in opens. */
    @Test
    fun refusedRefreshOpensSignIn() {
        val expired = expire("refused@example.com")
        // This refresh spends the refresh token; saving the backdated session back makes Home's
        // own refresh present the spent one.
        assertEquals(RefreshResult.Success, onIo("a first refresh") { auth.refreshToken() })
        auth.tokenManager.saveSession(expired)

        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Home's own refresh opens sign-in; when a request's refresh ended the session first, the
        // session-expired dialog offers it instead.
        val label = app.getString(R.string.auth_session_sign_in)
        await("the sign-in screen") {
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == FirebaseLoginActivity::class.java.name }
                ?: ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { withText(it, label) }
                    ?.performClick().let { null }
        }
        assertNull(auth.tokenManager.getCurrentSession())
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; null when there is
     * none.
     */
    private fun withText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { withText(view.getChildAt(it), text) }
        else -> null
    }
}
