/*
 * Maps each error case to a speaker-rename message string resource; since the when is exhaustive
 * over the sealed class, adding a case requires a branch here.
 */
package com.bravavio.aiows.android.trans.edit

import com.bravavio.aiows.android.R

fun TranscriptEditError.messageRes(): Int = when (this) {
    TranscriptEditError.SegmentConflict -> R.string.fig_speaker_rename_error_segment_conflict
    TranscriptEditError.SegmentNotFound -> R.string.fig_speaker_rename_error_segment_not_found
    TranscriptEditError.PermissionDenied -> R.string.fig_speaker_rename_error_permission
    TranscriptEditError.Unauthorized -> R.string.fig_speaker_rename_error_unauthorized
    is TranscriptEditError.ValidationFailed -> R.string.fig_speaker_rename_error_validation
    is TranscriptEditError.Generic -> R.string.fig_speaker_rename_error_generic
}
