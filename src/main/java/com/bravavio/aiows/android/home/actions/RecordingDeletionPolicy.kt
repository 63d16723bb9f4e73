/*
 * Maps status codes and flags to deletion options. Reusing the transcript needs a user-cancelled
 * status plus a non-blank rawId. Swipe undo needs status 2 with a null or "ready" day view. Server
 * cancellation needs status 1 or 3 and no active local upload.
 */
package com.bravavio.aiows.android.home.actions

import com.bravavio.aiows.android.home.adapter.HomeAudioTranscriptionStatus

/** Pure policy checks for deleting recordings. */
object RecordingDeletionPolicy {
    fun reusesSavedTranscript(status: Int?, reason: String?, rawId: String?): Boolean =
        HomeAudioTranscriptionStatus.isUserCancelled(status, reason) && !rawId.isNullOrBlank()

    fun allowsSwipeUndo(status: Int, dayViewState: String?): Boolean =
        status == 2 && (dayViewState == null || dayViewState == "ready")

    fun allowsServerCancellation(status: Int, localUploadActive: Boolean): Boolean =
        !localUploadActive && status in setOf(1, 3)
}
