package com.bravavio.aiows.android.auth.google

/** Signed Google ID token together with the nonce that was embedded in the request. */
data class GoogleIdTokenPayload(
    val idToken: String,
    val nonce: String,
)
