/*
 * Maps an upload failure, given as a reason text and an optional HTTP status, to a failure kind,
 * and then to the string resource shown to the user. kind produces the kind; detail turns that
 * kind, plus whether retrying is paused, into a message id.
 */
package com.bravavio.aiows.android.upload

import androidx.annotation.StringRes
import com.bravavio.aiows.android.R

object UploadFailurePresentation {
    /**
     * Branches are tried top to bottom, so an environmental reason wins over any status: a 503
     * with such a reason still gives NETWORK. A null httpStatus fails both numeric tests and falls
     * through to the reason patterns.
     */
    fun kind(reason: String?, httpStatus: Int? = null): UploadFailureKind {
        return when {
            UploadFailurePolicy.isEnvironmentalFailure(reason) -> UploadFailureKind.NETWORK
            httpStatus in 500..599 -> UploadFailureKind.SERVER
            httpStatus == 401 || httpStatus == 403 -> UploadFailureKind.VERIFICATION
            // matches needs the whole reason to fit, so "OSS HTTP 503 server error" gives SERVER,
            // but the same text with anything appended gives UNKNOWN.
            reason?.matches(Regex("OSS HTTP 5[0-9]{2} server error")) == true ->
                UploadFailureKind.SERVER
            reason?.matches(Regex("OSS HTTP (401|403) client reject")) == true ->
                UploadFailureKind.VERIFICATION
            else -> UploadFailureKind.UNKNOWN
        }
    }

    @StringRes
    fun detail(kind: UploadFailureKind, paused: Boolean): Int {
        return when (kind) {
            UploadFailureKind.NETWORK -> if (paused) {
                R.string.upload_failure_connection_paused
            } else {
                R.string.upload_failure_connection_retrying
            }
            UploadFailureKind.SERVER -> if (paused) {
                R.string.upload_failure_server_paused
            } else {
                R.string.upload_failure_server_retrying
            }
            UploadFailureKind.LOCAL_AUDIO -> R.string.upload_failure_local_audio
            UploadFailureKind.VERIFICATION -> R.string.upload_failure_verification
            UploadFailureKind.UNKNOWN -> R.string.upload_failure_unknown
        }
    }
}
