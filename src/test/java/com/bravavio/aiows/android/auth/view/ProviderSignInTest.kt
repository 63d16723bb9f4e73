package com.bravavio.aiows.android.auth.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.auth.TestKeyStore
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.onboarding.view.OnboardingActivity
import com.bravavio.aiows.android.stubs.applesignin.AppleSignInStandIn
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import java.net.HttpURLConnection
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProviderSignInTest {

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
        TestSignIn.appStart(app)
    }

    /** Google: the credential provider (stubs/google-signin) hands an ID token, the backend verifies it, home opens. */
    @Test
    fun googleSignInOpensHome() {
        val activity = Robolectric.buildActivity(FirebaseLoginActivity::class.java).setup().get()
        // The JVM's system credential service never answers; without it androidx.credentials takes the
        // provider the manifest names (the stand-in), as on a device without that service.
        Shadow.extract<ShadowContextImpl>(activity.baseContext).removeSystemService(Context.CREDENTIAL_SERVICE)
        activity.findViewById<android.view.View>(R.id.googleSignInButton).performClick()
        val next = await("the next screen") { shadowOf(activity).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        assertTrue(HybridAuthManager.getInstance(app).isAuthenticated())
    }

    /**
     * Apple: the app opens the authorize page in the browser; Apple's page (stubs/apple-signin) signs its test account
     * in and posts back to the backend, whose redirects end on the app's return link, which the manifest gives to the
     * callback activity. A new account goes on to onboarding.
     */
    @Test
    fun appleSignInGoesToOnboarding() {
        TestSignIn.online(app)
        val controller = Robolectric.buildActivity(FirebaseLoginActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<android.view.View>(R.id.appleSignInButton).performClick()
        val authorize = shadowOf(activity).nextStartedActivity
        controller.pause().stop()

        val callback = openLink(browse(authorize))
        assertEquals(FirebaseLoginActivity::class.java.name, shadowOf(callback).nextStartedActivity.component?.className)
        controller.restart().resume()

        val next = await("the next screen") { shadowOf(activity).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        assertEquals(OnboardingActivity::class.java.name, await("onboarding") { shadowOf(home).nextStartedActivity }.component?.className)
    }

    /** A return whose state is not the one this sign-in sent (another or an older authorize request) is refused. */
    @Test
    fun appleReturnWithForeignStateFails() {
        val controller = Robolectric.buildActivity(FirebaseLoginActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<android.view.View>(R.id.appleSignInButton).performClick()
        val authorize = shadowOf(activity).nextStartedActivity
        controller.pause().stop()

        val back = browse(authorize)
        val landed = back.buildUpon().clearQuery().appendQueryParameter("ticket", back.getQueryParameter("ticket"))
            .appendQueryParameter("state", "not-" + back.getQueryParameter("state")).build()
        val callback = openLink(landed)
        assertEquals(FirebaseLoginActivity::class.java.name, shadowOf(callback).nextStartedActivity.component?.className)
        controller.restart().resume()

        await("the error") { ShadowToast.getTextOfLatestToast()?.takeIf { it == activity.getString(R.string.apple_sign_in_failed) } }
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertFalse(HybridAuthManager.getInstance(app).isAuthenticated())
    }

    /** The phone's browser on the authorize page that the app opened: Apple's page signs in, the redirects are followed; returns the link they end on. */
    private fun browse(authorize: Intent): Uri {
        var response = AppleSignInStandIn.signIn(authorize.dataString!!)
        while (true) {
            val location = response.getHeaderField("Location") ?: throw AssertionError("no redirect: ${response.responseCode}")
            val next = response.url.toURI().resolve(location)
            if (next.scheme != "http") return Uri.parse(next.toString())
            response = (next.toURL().openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
        }
    }

    /** Opens [link] as the phone does: in the activity whose intent filter in the manifest takes it. */
    @Suppress("UNCHECKED_CAST")
    private fun openLink(link: Uri): Activity {
        val view = Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.resolveActivity(view, 0)?.activityInfo ?: throw AssertionError("no activity takes $link")
        return Robolectric.buildActivity(Class.forName(target.name) as Class<Activity>, view.setClassName(target.packageName, target.name)).setup().get()
    }
}
