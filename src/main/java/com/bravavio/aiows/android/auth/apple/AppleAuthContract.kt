package com.bravavio.aiows.android.auth.apple

import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The app-owned-callback Apple Sign-In wire contract: authorize URL
 * construction and return URI parsing.
 */
object AppleAuthContract {

    /** Path on the API origin Apple redirects the WEB form to. */
    const val CALLBACK_PATH = "/v3/auth/apple/web-callback"

    /** Path on the API origin that bounces the terminal redirect to the app
     *  custom scheme. */
    const val RETURN_PATH = "/v3/auth/apple/return"

    const val SERVICE_CLIENT_ID = "YOUR_APPLE_SERVICE_ID"

    const val AUTHORIZE_ENDPOINT = "https://appleid.apple.com/auth/authorize"

    /** Apple error codes that represent a user cancel. */
    private val CANCEL_ERRORS = setOf("user_cancelled", "user_cancelled_authorize")

    fun isUserCancelled(error: String?): Boolean = error in CANCEL_ERRORS

    private val secureRandom = SecureRandom()

    /** Fresh raw nonce token; hash it with [sha256Hex] for the Apple authorize
     *  `nonce` param. */
    fun generateToken(): String {
        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun sha256Hex(raw: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Build the Apple authorize URL (web form-post, `name email` scope).
     */
    fun buildAuthorizeUrl(apiBaseUrl: String, state: String, rawNonce: String): String {
        val redirectUri = apiBaseUrl.trimEnd('/') + CALLBACK_PATH
        val params = listOf(
            "response_type" to "code id_token",
            "client_id" to SERVICE_CLIENT_ID,
            "redirect_uri" to redirectUri,
            "scope" to "name email",
            "response_mode" to "form_post",
            "state" to state,
            "nonce" to sha256Hex(rawNonce),
        )
        // URLEncoder emits '+' for spaces; normalise them to %20 afterwards.
        return AUTHORIZE_ENDPOINT + "?" + params.joinToString("&") { (k, v) ->
            val ev = URLEncoder.encode(v, Charsets.UTF_8.name()).replace("+", "%20")
            "$k=$ev"
        }
    }

    data class ReturnPayload(
        val ticket: String?,
        val state: String?,
        val error: String?,
    )

    /**
     * Parse the app return URI. Params may arrive in the query OR as a
     * fragment; scan both (query first, fragment overrides).
     */
    fun parseReturnUri(uriString: String): ReturnPayload {
        val params = mutableMapOf<String, String>()
        val hashIndex = uriString.indexOf('#')
        val queryAndRest = uriString.substringAfter('?', "")
        val query = if (hashIndex >= 0) queryAndRest.substringBefore('#') else queryAndRest
        val fragment = if (hashIndex >= 0) uriString.substring(hashIndex + 1) else ""

        fun parseInto(raw: String) {
            if (raw.isBlank()) return
            for (pair in raw.split('&')) {
                val eq = pair.indexOf('=')
                if (eq <= 0) continue
                val key = pair.substring(0, eq)
                val value = try {
                    URLDecoder.decode(pair.substring(eq + 1), Charsets.UTF_8.name())
                } catch (e: IllegalArgumentException) {
                    continue
                }
                params[key] = value
            }
        }
        parseInto(query)
        parseInto(fragment)

        return ReturnPayload(
            ticket = params["ticket"]?.takeIf { it.isNotBlank() },
            state = params["state"]?.takeIf { it.isNotBlank() },
            error = params["error"]?.takeIf { it.isNotBlank() },
        )
    }
}
