/*
 * Stand-in for Google's sign-in service behind androidx.credentials (the "Sign in with Google" sheet
 * that Google Play Services shows and the Google-signed ID token it returns), which cannot be had here.
 *
 * androidx.credentials finds it through the manifest when the system offers no credential provider:
 * a <service> of the app carrying the meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY with this
 * class name. It answers a Sign in with Google request at once, without a sheet, with an ID token for
 * one test account (TEST_EMAIL). The token is an unsigned JWT whose signature part is
 * SIGNATURE, carrying the request's nonce; the backend stand-in (stubs/backend) accepts exactly
 * such tokens on its Google endpoints.
 */
package com.bravavio.aiows.android.stubs.googlesignin

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

class GoogleSignInStandIn(@Suppress("unused") private val context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        if (option == null) {
            executor.execute { callback.onError(NoCredentialException("stand-in answers Sign in with Google only")) }
            return
        }
        val credential = GoogleIdTokenCredential.Builder()
            .setId(TEST_EMAIL)
            .setIdToken(idTokenFor(option.serverClientId, option.nonce))
            .setDisplayName(TEST_NAME)
            .build()
        val response = GetCredentialResponse(
            CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.data),
        )
        executor.execute { callback.onResult(response) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("stand-in stores no credentials")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        const val TEST_EMAIL = "google.test@example.com"
        const val TEST_NAME = "Google Test"
        const val TEST_SUBJECT = "stand-in-google-0001"
        const val SIGNATURE = "google-sign-in-stand-in"

        /** header.payload.SIGNATURE, each part base64url without padding; the payload names the test account and the nonce. */
        fun idTokenFor(audience: String, nonce: String?): String {
            val now = System.currentTimeMillis() / 1000
            val payload = JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", audience)
                .put("sub", TEST_SUBJECT)
                .put("email", TEST_EMAIL)
                .put("email_verified", true)
                .put("name", TEST_NAME)
                .put("iat", now)
                .put("exp", now + 3600)
            nonce?.let { payload.put("nonce", it) }
            return part("""{"alg":"none","typ":"JWT"}""") + "." + part(payload.toString()) + "." + SIGNATURE
        }

        private fun part(text: String): String =
            Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
