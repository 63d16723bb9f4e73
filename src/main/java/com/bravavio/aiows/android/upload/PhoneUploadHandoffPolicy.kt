/*
 * Maps a response to an outcome: success gives ACCEPTED, invalid_transcribe_language with status
 * 400 or no status gives REJECTED_NO_WRITE, and anything else gives UNKNOWN.
 */
package com.bravavio.aiows.android.upload

internal object PhoneUploadHandoffPolicy {
    fun response(
        success: Boolean,
        code: String?,
        httpStatus: Int? = null,
    ): PhoneUploadHandoffOutcome {
        if (success) return PhoneUploadHandoffOutcome.ACCEPTED
        // For example, that code with status 500 yields UNKNOWN.
        return if (
            code == "invalid_transcribe_language" &&
            (httpStatus == null || httpStatus == 400)
        ) {
            PhoneUploadHandoffOutcome.REJECTED_NO_WRITE
        } else {
            PhoneUploadHandoffOutcome.UNKNOWN
        }
    }
}
