/*
 * Stand-in for Apple's sign-in page (the authorize page at appleid.apple.com that Sign in with Apple opens in the
 * phone's browser), which cannot be had here. It does what the page does once a person signs in and agrees: for an
 * authorize URL with response_mode=form_post it form-posts the URL's state, an authorization code and an identity
 * token to the URL's redirect_uri. The token is an unsigned JWT for one test account (TEST_SUBJECT, TEST_EMAIL),
 * whose signature part is SIGNATURE and whose nonce claim is the URL's nonce; the backend stand-in (stubs/backend)
 * verifies exactly such tokens. The browser that shows the page follows what the post answers.
 */
package com.bravavio.aiows.android.stubs.applesignin

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

object AppleSignInStandIn {

    const val TEST_SUBJECT = "000123.apple-stand-in.0001"
    const val TEST_EMAIL = "apple.user@example.com"
    const val SIGNATURE = "apple-sign-in-stand-in"

    /** Signs the test account in on the page that [authorizeUrl] opens; returns the redirect_uri's answer to the form post, its redirects not followed. */
    fun signIn(authorizeUrl: String): HttpURLConnection {
        val query = URI(authorizeUrl).rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val claims = JSONObject().put("iss", "https://appleid.apple.com").put("aud", query["client_id"])
            .put("sub", TEST_SUBJECT).put("email", TEST_EMAIL).put("nonce", query["nonce"])
        val idToken = part("""{"alg":"none"}""") + "." + part(claims.toString()) + "." + SIGNATURE
        val form = listOf("state" to query["state"].orEmpty(), "code" to "c" + UUID.randomUUID().toString().replace("-", ""), "id_token" to idToken)
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val post = URL(query["redirect_uri"] ?: error("the authorize URL names no redirect_uri")).openConnection() as HttpURLConnection
        post.instanceFollowRedirects = false
        post.requestMethod = "POST"
        post.doOutput = true
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        post.outputStream.use { it.write(form.toByteArray()) }
        return post
    }

    private fun part(json: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
}
