/*
 * Holds the two bind opt-ins; both default to false for a first attempt.
 */
package com.bravavio.aiows.android.auth.identity

data class BindAttemptFlags(
    val transferFromOtherAccount: Boolean = false,
    val acceptOtherAccountCannotSignIn: Boolean = false,
)
