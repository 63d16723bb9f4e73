package com.bravavio.aiows.android.auth.google

import android.app.Activity
import android.content.Context

/**
 * Platform-layer abstraction around Google Sign-In. The current implementation
 * is backed by Jetpack Credential Manager (`androidx.credentials`).
 *
 * Callers never touch Google's SDK directly — they only know about
 * [GoogleIdTokenPayload] or a typed failure.
 */
internal interface GoogleSignInPlatform {

    /**
     * Whether the build was configured with a Web OAuth client ID. This does
     * *not* tell you whether the user has a logged-in Google account, which is
     * probed on demand via [getGoogleIdToken].
     */
    fun isAvailable(): Boolean

    /**
     * Whether Google account authorization can be offered on this device.
     *
     * The default implementation falls back to [isAvailable]; the Credential
     * Manager implementation also checks that Google Play Services is
     * installed and enabled.
     */
    fun isAuthorizationAvailable(context: Context): Boolean = isAvailable()

    /**
     * Launches the system Google Sign-In picker and returns the resulting ID
     * token together with the nonce we sent.
     */
    suspend fun getGoogleIdToken(activity: Activity): Result<GoogleIdTokenPayload>

    /**
     * Best-effort clear of the current Google credential state. Failures are
     * swallowed.
     */
    fun clearCredentialState(context: Context)
}
