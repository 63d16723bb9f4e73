/*
 * Result states recorded for each upload attempt.
 */
package com.bravavio.aiows.android.upload

internal enum class PhoneUploadHandoffOutcome {
    IN_FLIGHT,
    UNKNOWN,
    ACCEPTED,
    REJECTED_NO_WRITE,
    PROTECTED_CONTENT,
    CLEANUP_UNCONFIRMED,
}
