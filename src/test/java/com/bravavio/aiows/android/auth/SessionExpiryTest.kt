package com.bravavio.aiows.android.auth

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

@RunWith(RobolectricTestRunner::class)
class SessionExpiryTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            TestKeyStore.install()
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val auth get() = HybridAuthManager.getInstance(app)

    @Before
    fun signedOut() {
        TestSignIn.appStart(app)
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
        assertEquals(RefreshResult.Success, onIo("a first refresh") { auth.refreshToken() })
        auth.tokenManager.saveSession(expired)

        Robolectric.buildActivity(HomeActivity::class.java).setup()
        await("the sign-in screen") {
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == FirebaseLoginActivity::class.java.name }
        }
        assertNull(auth.tokenManager.getCurrentSession())
    }
}
