/*
 * Attaches a bearer token to outgoing OkHttp requests and, on a 401, refreshes the token once and
 * retries. First it fixes which account the request belongs to: the AccountRequestOrigin tag if
 * present, otherwise the refreshable session's user. It also fixes an epoch token, taken from the
 * request tag, the origin, or a fresh capture from the epoch gate. The local checkEpoch
 * re-validates that account before and after every blocking step (refresh, send, receive) and
 * aborts with IOException once it no longer matches. The X-Retry-Auth header marks the retry, so a
 * second 401 is returned rather than refreshed again.
 */
package com.bravavio.aiows.android.common.network

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.RefreshResult
import com.bravavio.aiows.android.auth.proxy.UserSession
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Interceptor for adding Bearer token to requests
 * Handles 401 responses by refreshing token and retrying
 */
class AuthInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val context: Context = HeraApp.instance.applicationContext
        val authManager = HybridAuthManager.getInstance(context)
        val epochGate: AccountEpochGate = AccountEpochGates.get(context)
        val requestOrigin = chain.request().tag(AccountRequestOrigin::class.java)
        val refreshableSession: UserSession? = authManager.getRefreshableSession()
        // A tagged origin wins even when its userId differs from the stored session; then
        // expectedSession is null and no proactive refresh happens. A null expectedUserId marks
        // the request as anonymous.
        val expectedUserId = if (requestOrigin != null) requestOrigin.userId else refreshableSession?.userId
        val expectedSession = refreshableSession?.takeIf {
            it.userId == expectedUserId
        }
        val expectedEpoch = chain.request().tag(AccountEpochToken::class.java)
            ?: if (requestOrigin != null) {
                requestOrigin.epoch
            } else {
                // An epoch is captured only when there is a user, so anonymous requests keep a
                // null epoch.
                expectedUserId?.let { userId -> epochGate.capture(AccountEpochGates.fingerprintFor(userId)) }
            }

        fun checkEpoch() {
            // Fails in three cases: the epoch token has been invalidated; an anonymous request now
            // sees a refreshable session; or an account request has no epoch or the current
            // session's user differs. Example: a request captured for user A, with the session
            // switched to B mid-flight, fails here.
            if (
                (expectedEpoch != null && !epochGate.isTokenValid(expectedEpoch)) ||
                (expectedUserId == null && authManager.getRefreshableSession() != null) ||
                (
                    expectedUserId != null &&
                        (
                            expectedEpoch == null ||
                                authManager.tokenManager.getCurrentSession()?.userId != expectedUserId
                            )
                    )
            ) {
                throw IOException("Request account changed")
            }
        }

        checkEpoch()
        // Proactively refresh if token is close to expiry
        if (expectedSession?.isExpiringSoon() == true) {
            Log.d(TAG, "Token expiring soon, refreshing before request")
            runBlocking {
                authManager.refreshToken()
            }
        }

        // Checked again because the blocking refresh above may have run while the account changed.
        checkEpoch()
        // Only account requests read a token; anonymous ones go out without an Authorization
        // header.
        val token = expectedUserId?.let { authManager.getAuthToken() }

        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()

        // Add authorization header if token exists
        if (token != null) {
            requestBuilder.header("Authorization", "Bearer $token")
        }

        val request: Request = requestBuilder.build()
        checkEpoch()
        val response = chain.proceed(request)
        try {
            // The account is checked after the network call as well, and the response is closed
            // before rethrowing so its connection is released.
            checkEpoch()
        } catch (e: IOException) {
            response.close()
            throw e
        }

        // A one-shot OAuth credential failure is passed through without a token refresh.
        if (expectedUserId != null &&
            response.code == 401 &&
            request.header("X-Retry-Auth") == null &&
            isOneShotAuthFailure(request.url.encodedPath, response.peek401Body())
        ) {
            // Provider credential failures are returned as-is, so neither a refresh nor a logout
            // is triggered.
            return response
        }

        if (expectedUserId != null && response.code == 401 && request.header("X-Retry-Auth") == null) {
            Log.w(TAG, "Got 401, trying to refresh token")
            try {
                checkEpoch()
            } catch (e: IOException) {
                response.close()
                throw e
            }

            // Captured before the refresh so that a later logout clears only this session, never
            // one created meanwhile.
            val staleSession = authManager.tokenManager.getCurrentSession()
            val refreshResult = runBlocking {
                // The token that just failed is passed to the refresh call.
                authManager.refreshToken(token)
            }
            try {
                checkEpoch()
            } catch (e: IOException) {
                response.close()
                throw e
            }

            when (refreshResult) {
                is RefreshResult.Success -> {
                    response.close()
                    // Build new request with refreshed token
                    val newRequest = originalRequest.newBuilder()
                        .apply {
                            // The token is re-read after refresh. originalRequest never carried
                            // the added header, so a null token here means the retry goes out
                            // unauthenticated.
                            val newToken = authManager.getAuthToken()
                            if (newToken != null) {
                                header("Authorization", "Bearer $newToken")
                            }
                        }
                        .header("X-Retry-Auth", "1") // Prevent infinite retry loop
                        .build()

                    Log.d(TAG, "Retrying request with refreshed token")
                    checkEpoch()
                    val retryResponse = chain.proceed(newRequest)
                    try {
                        checkEpoch()
                    } catch (e: IOException) {
                        retryResponse.close()
                        throw e
                    }
                    return retryResponse
                }
                RefreshResult.CredentialInvalid -> {
                    Log.w(TAG, "Refresh token invalid, clearing session")
                    try {
                        checkEpoch()
                    } catch (e: IOException) {
                        response.close()
                        throw e
                    }
                    // There is no return here, so the original 401 response falls through to the
                    // caller.
                    if (staleSession != null) authManager.logoutIfSessionMatches(staleSession)
                }
                RefreshResult.Superseded -> {
                    // The signed-in identity changed during the refresh; the 401 is passed through.
                    Log.w(TAG, "Refresh superseded by identity change, passing 401 through")
                }
                is RefreshResult.NetworkError -> {
                    // Local credentials are kept on a network failure.
                    Log.w(TAG, "Refresh failed due to network, keeping session", refreshResult.cause)
                    response.close()
                    throw IOException(
                        "Token refresh failed due to network error",
                        refreshResult.cause,
                    )
                }
            }
        }

        return response
    }

    /**
     * peekBody reads at most 2048 bytes without consuming the body the caller will read. Any
     * failure yields an empty string, which makes the one-shot check false.
     */
    private fun Response.peek401Body(): String = try { peekBody(2048).string() } catch (e: Exception) { "" }

    companion object {
        private const val TAG = "AuthInterceptor"

        /**
         * Example: path "/v3/auth/google/login" with a body containing "\"google/x" returns true.
         * The same body on an apple path returns false.
         */
        internal fun isOneShotAuthFailure(path: String, peekedBody: String): Boolean {
            return listOf("apple", "google").any { provider ->
                isOneShotProviderPath(path, provider) && peekedBody.contains("\"$provider/")
            }
        }

        internal fun isOneShotProviderPath(path: String, provider: String): Boolean {
            if (!path.startsWith("/v3/auth/")) return false
            // The endsWith branch covers paths such as "/v3/auth/bind-apple", where "/apple" never
            // appears because a dash precedes the provider name.
            return path.contains("/$provider") || path.endsWith("/bind-$provider")
        }
    }
}
