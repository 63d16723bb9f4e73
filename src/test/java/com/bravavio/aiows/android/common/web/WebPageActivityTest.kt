/*
 * Opens the privacy policy from PrivacyLegalActivity and checks that WebPageActivity loads it from
 * BackendStandIn.origin and shows the policy title. A main-frame load error then swaps in the
 * error view, and retry reloads the same address. mainFrame builds a minimal GET request for the
 * main frame, which the test passes with a connection error to the WebView's client. A second test
 * starts the screen with no address and expects it to finish at once.
 */
package com.bravavio.aiows.android.common.web

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.home.view.PrivacyLegalActivity
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The legal pages open in the app's web page screen, from the backend the app talks to. */
@RunWith(RobolectricTestRunner::class)
class WebPageActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The request says it is for the main frame, the page itself rather than a subresource, with
     * no redirect, no gesture and no headers.
     */
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun privacyPolicyOpensFromPrivacySettingsAndOffersARetryWhenItFailsToLoad() {
        TestSignIn.onboarded("legal@example.com")
        val privacy = Robolectric.buildActivity(PrivacyLegalActivity::class.java).setup().get()
        privacy.findViewById<View>(R.id.btn_privacy_policy).performClick()
        // The click must have started exactly this intent, which is then reused to build the web
        // page screen.
        val intent = shadowOf(privacy).nextStartedActivity
        assertEquals(WebPageActivity::class.java.name, intent.component?.className)

        val page = Robolectric.buildActivity(WebPageActivity::class.java, intent).setup().get()
        val web = page.findViewById<WebView>(R.id.webView)
        // The expected address is the backend's origin followed by the privacy path.
        val address = "${BackendStandIn.origin}/legal/privacy"
        assertEquals(address, shadowOf(web).lastLoadedUrl)
        assertEquals(app.getString(R.string.settings_privacy_policy), page.findViewById<TextView>(R.id.titleText).text.toString())

        // The page fails to load: the error view with its retry button replaces it; retry loads it again.
        shadowOf(web).webViewClient.onReceivedError(web, mainFrame(address), object : WebResourceError() {
            // ERROR_CONNECT is the WebViewClient code for a failed connection to the server.
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        })
        val error = page.findViewById<View>(R.id.errorLayout)
        assertTrue(error.isShown)
        page.findViewById<View>(R.id.btnRetry).performClick()
        // After retry, the error view is hidden again and the last loaded URL is still the policy
        // address.
        assertFalse(error.isShown)
        assertEquals(address, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun aPageWithoutAnAddressClosesAtOnce() {
        // The intent carries no extras, so the screen has no address to load.
        val page = Robolectric.buildActivity(WebPageActivity::class.java, Intent(app, WebPageActivity::class.java)).setup().get()
        assertTrue(page.isFinishing)
    }
}
