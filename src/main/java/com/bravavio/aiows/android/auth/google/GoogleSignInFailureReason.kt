package com.bravavio.aiows.android.auth.google

/**
 * High-level failure modes surfaced by the Google Sign-In flow.
 */
enum class GoogleSignInFailureReason {
    /** User dismissed the picker without completing. */
    CANCELLED,

    /** No Google credential is available on the device. */
    NO_CREDENTIAL,

    /** The credential provider is unavailable on this device. */
    PROVIDER_UNAVAILABLE,

    /** The server client ID is empty. */
    NOT_CONFIGURED,

    /** Credential Manager returned a credential we could not parse as a Google ID token. */
    INVALID_RESPONSE,

    /** Any other failure. */
    UNKNOWN,
}
