/*
 * Holds one recording queued to become a card for an owner: its file identity, meeting metadata
 * and optional upload and transcription state. Fields after language default to null or false, so
 * later progress is added by copying.
 */
package com.bravavio.aiows.android.common.service

import com.bravavio.aiows.android.common.audio.RecordingVoiceInspection
import com.bravavio.aiows.android.common.network.bean.RecordingSource

internal data class PendingPhoneCard(
    val owner: String,
    val sessionId: String,
    val localPath: String,
    val fileSize: Long,
    val sha256: String,
    val title: String,
    val meetingTimeMs: Long,
    val durationMs: Long,
    val language: String?,
    val cardId: String? = null,
    val blockedCode: String? = null,
    val completedSource: Boolean = false,
    val objectKey: String? = null,
    val automaticTranscriptionHoldReason: String? = null,
    val automaticTranscriptionApproved: Boolean = false,
    val capturedVoiceInspection: RecordingVoiceInspection? = null,
    val preserveUnknownSource: Boolean = false,
) {
    /**
     * Null when preserveUnknownSource is set, which leaves the upload source unspecified;
     * otherwise it is the wire value of RecordingSource.APP.
     */
    val uploadRecordingSource: Int?
        get() = if (preserveUnknownSource) null else RecordingSource.APP.wireValue

    /**
     * Compares only owner, session, path, size and hash. Title, times, card id and flags are
     * ignored, so an entry whose card state has changed still matches the same audio.
     */
    fun sameAudio(other: PendingPhoneCard): Boolean =
        owner == other.owner &&
            sessionId == other.sessionId &&
            localPath == other.localPath &&
            fileSize == other.fileSize &&
            sha256 == other.sha256
}
