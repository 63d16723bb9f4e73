package com.bravavio.aiows.android.auth.google

/**
 * Singleton provider for the active [GoogleSignInPlatform].
 */
internal object GoogleSignInPlatformProvider {
    /**
     * Created once on first access; every caller shares this instance.
     */
    val platform: GoogleSignInPlatform = CredentialManagerGoogleSignInPlatform()
}
