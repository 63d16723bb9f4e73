package com.bravavio.aiows.android.auth.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.auth.apple.AppleAuthCallbackActivity
import com.bravavio.aiows.android.auth.TestKeyStore
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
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
     * Apple: the app opens the authorize page; the test plays the browser and Apple, form-posting to the
     * app's callback on the backend, then hands the page it lands on to the app's callback activity.
     */
    @Test
    fun appleWebSignInOpensHome() {
        val controller = Robolectric.buildActivity(FirebaseLoginActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<android.view.View>(R.id.appleSignInButton).performClick()
        val authorize = shadowOf(activity).nextStartedActivity.data!!
        controller.pause().stop()

        val landed = applePostsBack(authorize)
        val callback = Robolectric.buildActivity(AppleAuthCallbackActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(landed))).setup().get()
        assertEquals(FirebaseLoginActivity::class.java.name, shadowOf(callback).nextStartedActivity.component?.className)
        controller.restart().resume()

        val next = await("the next screen") { shadowOf(activity).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, next.component?.className)
    }

    /** A return whose state is not the one this sign-in sent (another or an older authorize request) is refused. */
    @Test
    fun appleReturnWithForeignStateFails() {
        val controller = Robolectric.buildActivity(FirebaseLoginActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<android.view.View>(R.id.appleSignInButton).performClick()
        val authorize = shadowOf(activity).nextStartedActivity.data!!
        controller.pause().stop()

        val back = Uri.parse(applePostsBack(authorize))
        val landed = back.buildUpon().clearQuery().appendQueryParameter("ticket", back.getQueryParameter("ticket"))
            .appendQueryParameter("state", "not-" + back.getQueryParameter("state")).build()
        val callback = Robolectric.buildActivity(AppleAuthCallbackActivity::class.java, Intent(Intent.ACTION_VIEW, landed)).setup().get()
        assertEquals(FirebaseLoginActivity::class.java.name, shadowOf(callback).nextStartedActivity.component?.className)
        controller.restart().resume()

        await("the error") { ShadowToast.getTextOfLatestToast()?.takeIf { it == activity.getString(R.string.apple_sign_in_failed) } }
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertFalse(HybridAuthManager.getInstance(app).isAuthenticated())
    }

    /** What Apple does after the user agrees: a form post of state, code and id_token to the redirect URI; returns the page the browser ends on. */
    private fun applePostsBack(authorize: Uri): String {
        fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val claims = JSONObject().put("sub", "apple-user-1").put("email", "apple.user@example.com")
            .put("nonce", authorize.getQueryParameter("nonce"))
        val idToken = part("""{"alg":"none"}""") + "." + part(claims.toString()) + ".apple-sign-in-stand-in"
        val form = mapOf("state" to authorize.getQueryParameter("state")!!, "code" to "apple-code", "id_token" to idToken)
            .entries.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val post = URL(authorize.getQueryParameter("redirect_uri")).openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        post.outputStream.use { it.write(form.toByteArray()) }
        assertEquals(200, post.responseCode)
        return post.url.toString()
    }
}
