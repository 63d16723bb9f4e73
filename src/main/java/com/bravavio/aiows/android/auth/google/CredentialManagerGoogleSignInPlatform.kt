/*
 * Obtains a Google ID token through Credential Manager and turns every outcome into a Result
 * holding either a GoogleIdTokenPayload or a GoogleSignInException with a reason. getGoogleIdToken
 * creates a fresh random nonce, puts it in a sign-in option and request, then accepts only a
 * Google ID token custom credential; the nonce is returned alongside the token so a caller can
 * match it to the one inside the token. The availability checks depend on the client ID constant
 * being non-blank and on Play Services being installed and enabled. Clearing credential state is
 * fire-and-forget on a shared companion scope, so it returns before the clear finishes.
 */
package com.bravavio.aiows.android.auth.google

import android.app.Activity
import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * [GoogleSignInPlatform] implementation backed by the Google Identity Services
 * stack:
 *
 *  - `androidx.credentials:credentials` provides [CredentialManager], the
 *    Android system entry point that routes credential requests (passwords,
 *    passkeys, federated sign-in, ...) through whichever provider installed on
 *    the device.
 *  - `com.google.android.libraries.identity.googleid:googleid` provides
 *    [GetSignInWithGoogleOption.Builder], which configures a credential request
 *    so Google Play Services renders the "Sign in with Google" sheet and
 *    returns a signed `idToken`.
 *
 * The Web OAuth client ID (`server_client_id`) is [GOOGLE_SERVER_CLIENT_ID].
 *
 * A fresh `nonce` is generated for each request and returned together with the
 * ID token.
 */
internal class CredentialManagerGoogleSignInPlatform : GoogleSignInPlatform {

    /**
     * Checks only that the client ID constant is non-blank; it says nothing about the device or
     * any signed-in account.
     */
    override fun isAvailable(): Boolean = GOOGLE_SERVER_CLIENT_ID.isNotBlank()

    /**
     * Returns true only when the server client ID is configured and
     * `com.google.android.gms` is installed and enabled on this device.
     */
    override fun isAuthorizationAvailable(context: Context): Boolean {
        if (!isAvailable()) return false
        return try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed;
            // the catch below turns that, and any other exception, into false.
            val appInfo = context.packageManager.getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0)
            appInfo.enabled
        } catch (e: Exception) {
            false
        }
    }

    override suspend fun getGoogleIdToken(activity: Activity): Result<GoogleIdTokenPayload> {
        val serverClientId = GOOGLE_SERVER_CLIENT_ID
        // Returns NOT_CONFIGURED early, before any system UI is shown.
        if (serverClientId.isBlank()) {
            return Result.failure(
                GoogleSignInException(
                    reason = GoogleSignInFailureReason.NOT_CONFIGURED,
                    message = "google server client id is empty",
                )
            )
        }

        // A new nonce is generated on every call, so each token is tied to exactly one request.
        val nonce = generateNonce()
        val googleIdOption = GetSignInWithGoogleOption.Builder(serverClientId)
            .setNonce(nonce)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        return try {
            val credentialManager = CredentialManager.create(activity)
            // Suspends until the user completes or dismisses the system sheet; an Activity is
            // passed because the sheet is shown over it.
            val response = credentialManager.getCredential(activity, request)
            val credential = response.credential
            // Any other credential kind, such as a password, yields INVALID_RESPONSE rather than
            // an exception.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                // createFrom can throw GoogleIdTokenParsingException, which is mapped to
                // INVALID_RESPONSE below.
                val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
                Result.success(
                    GoogleIdTokenPayload(idToken = googleCredential.idToken, nonce = nonce)
                )
            } else {
                Result.failure(
                    GoogleSignInException(
                        reason = GoogleSignInFailureReason.INVALID_RESPONSE,
                        message = "unexpected credential type: ${credential::class.java.simpleName}",
                    )
                )
            }
        } catch (e: GetCredentialCancellationException) {
            Result.failure(
                GoogleSignInException(GoogleSignInFailureReason.CANCELLED, cause = e)
            )
        } catch (e: NoCredentialException) {
            Result.failure(
                GoogleSignInException(GoogleSignInFailureReason.NO_CREDENTIAL, cause = e)
            )
        } catch (e: GetCredentialProviderConfigurationException) {
            Result.failure(
                GoogleSignInException(GoogleSignInFailureReason.PROVIDER_UNAVAILABLE, cause = e)
            )
        } catch (e: GoogleIdTokenParsingException) {
            Result.failure(
                GoogleSignInException(GoogleSignInFailureReason.INVALID_RESPONSE, cause = e)
            )
        } catch (e: GetCredentialException) {
            // Catch order matters: the cancellation, no-credential and provider-configuration
            // subclasses are caught above, so only the remaining GetCredentialException types
            // reach UNKNOWN.
            Result.failure(
                GoogleSignInException(GoogleSignInFailureReason.UNKNOWN, cause = e)
            )
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown so the general Exception catch below does not
            // wrap it as a failure Result and break structured cancellation.
            throw e
        } catch (e: Exception) {
            Result.failure(
                GoogleSignInException(GoogleSignInFailureReason.UNKNOWN, cause = e)
            )
        }
    }

    override fun clearCredentialState(context: Context) {
        // SupervisorJob keeps one failed clear from cancelling the shared scope for later clears;
        // Main.immediate runs the block at once when already on the main thread.
        clearScope.launch {
            try {
                // The application context is used because the coroutine may outlive the caller's
                // Activity.
                val credentialManager = CredentialManager.create(context.applicationContext)
                credentialManager.clearCredentialState(ClearCredentialStateRequest())
                Log.i(TAG, "Credential state cleared")
            } catch (e: Exception) {
                // Only the exception class name is logged, not its message.
                Log.w(TAG, "clearCredentialState failed: ${e.javaClass.simpleName}")
            }
        }
    }

    private fun generateNonce(): String {
        val bytes = ByteArray(NONCE_BYTES)
        secureRandom.nextBytes(bytes)
        // 32 bytes are 256 bits, which encode to 43 URL-safe characters with no padding and no
        // line breaks.
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    companion object {
        private const val TAG = "GoogleSignInPlatform"
        private const val NONCE_BYTES = 32
        private const val GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms"
        private const val GOOGLE_SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"
        private val secureRandom = SecureRandom()
        /**
         * This scope is never cancelled, so it lasts for the whole process and is shared by every
         * instance.
         */
        private val clearScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }
}
