/*
 * Turns each imported recording into one upserted CardFileInfoEntity row. It decides whether to
 * ask for cloud release and marks recordings that carried no audio. The owner fingerprint is read
 * on every call, while the local-only flag and measured duration are fixed for each ledger
 * instance.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.dao.CardFileInfoEntityDao
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.io.File

class RoomImportedRecordingLedger(
    private val dao: CardFileInfoEntityDao,
    private val ownerFingerprintProvider: () -> String?,
    private val localOnly: Boolean = false,
    private val measuredDurationMs: Long? = null,
    private val cloudReleasePolicy: ImportedRecordingCloudReleasePolicy =
        ImportedRecordingCloudReleasePolicy
) : ImportedRecordingLedger {
    override suspend fun record(recording: ImportedRecording) {
        // No audio means an end-marker completion that received 0 bytes; such rows get the failure
        // reason recording_no_audio and never request cloud release.
        val noAudio =
            recording.acceptedLoss?.isEndMarkerCompletion == true && recording.acceptedLoss.receivedBytes == 0L
        val restore = !noAudio && cloudReleasePolicy.shouldRequest(recording.sourceDevice.type)
        // A null or blank owner throws IllegalStateException before anything is written.
        val owner = ownerFingerprintProvider()?.takeIf(String::isNotBlank)
            ?: error("imported recording owner unavailable")
        val fileName = "${recording.recordingId}.mp3"
        // localOnly forces cloudReleaseRequested to false and importProcessing to LOCAL_ONLY. A
        // missing duration or recording time is stored as 0, and the audio path is stored in
        // canonical form.
        dao.upsertImportedRecordingLedger(
            CardFileInfoEntity(
                cloudReleaseRequested = restore && !localOnly,
                sourceDeviceType = recording.sourceDevice.type.apiValue,
                ownerFingerprint = owner,
                importProcessing = if (localOnly) "LOCAL_ONLY" else "CLOUD",
                fileName = fileName,
                deviceFileKey = recording.deviceFileKey(),
                deviceMac = recording.sourceDevice.mac,
                deviceDir = recording.deviceDir,
                recordingId = recording.recordingId,
                duration = recording.durationSec ?: 0,
                measuredDurationMs = measuredDurationMs,
                createdAt = recording.recordedAtMs ?: 0L,
                audioFilePath = File(recording.localPath).canonicalPath,
                failureReason = "recording_no_audio".takeIf { noAudio }
            )
        )
    }
}
