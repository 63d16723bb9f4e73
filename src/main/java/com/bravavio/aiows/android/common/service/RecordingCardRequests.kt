package com.bravavio.aiows.android.common.service

import com.bravavio.aiows.android.common.network.MessageCardRequest
import com.bravavio.aiows.android.common.network.bean.AudioRefData
import com.bravavio.aiows.android.common.network.bean.InfoData
import com.bravavio.aiows.android.common.network.bean.LinksData
import com.bravavio.aiows.android.common.network.bean.RecordingSource

/** Card bodies for phone recordings. */
internal object RecordingCardRequests {
    /**
     * A transcript card built from a journaled recording's metadata alone; the audio itself follows
     * through the upload queue, so the object key and size may still be unknown.
     */
    fun offlineFallbackCard(
        title: String,
        meetingTimeMs: Long,
        durationMs: Long,
        audioObjectKey: String?,
        fileSize: Long?,
        fileName: String,
        recordingSessionId: String,
        language: String?,
    ): MessageCardRequest = MessageCardRequest(
        type = "transcript",
        title = title,
        payload = mapOf(
            "info" to InfoData(
                title = title,
                meetingTime = meetingTimeMs,
                meetingDuration = durationMs,
                transcribeLanguage = language,
                audioRef = AudioRefData(
                    objectKey = audioObjectKey,
                    size = fileSize,
                    recordingAudioFileName = fileName,
                    durationMs = durationMs,
                ),
            ),
            "links" to LinksData(recordingSessionId = recordingSessionId),
        ),
        recordingSource = RecordingSource.APP.wireValue,
    )
}
