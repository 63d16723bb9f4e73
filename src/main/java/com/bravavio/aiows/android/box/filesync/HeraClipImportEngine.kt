package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.utils.DateFormatter
import java.io.File

/**
 * Import engine for HeraClip devices. A batch is started only when a foreground host is available,
 * and the actual transfer is delegated to the legacy pipeline.
 */
class HeraClipImportEngine(
    private val startForegroundHost: (DeviceFileImportRequest) -> Boolean,
    private val startLegacyPipeline: suspend (DeviceFileImportRequest) -> Boolean
) : DeviceFileImportEngine {
    override val deviceType: DeviceType = DeviceType.HERA_CLIP

    override suspend fun start(request: DeviceFileImportRequest): DeviceImportStartResult {
        // A request for another device type is rejected before any side effect, so neither the
        // foreground host nor the pipeline is started for it.
        if (request.identity.deviceType != deviceType) {
            return DeviceImportStartResult.Rejected("HeraClip engine received ${request.identity.deviceType}")
        }
        // The foreground host is started first; if it is unavailable the legacy pipeline is never
        // invoked.
        if (!startForegroundHost(request)) {
            return DeviceImportStartResult.Rejected(FOREGROUND_HOST_UNAVAILABLE)
        }
        // The host may already be running when the pipeline declines, and this path does not stop
        // it.
        return if (startLegacyPipeline(request)) {
            DeviceImportStartResult.Accepted
        } else {
            DeviceImportStartResult.Rejected("legacy HeraClip pipeline did not accept the batch")
        }
    }

    companion object {
        const val FOREGROUND_HOST_UNAVAILABLE = "foreground sync host unavailable"
    }

    /**
     * Converts a file imported by the legacy pipeline into an event under the given identity.
     * Returns null when there is no identity or it belongs to another device type.
     */
    fun mapImportedRecording(
        file: DeviceFileSyncManager.DeviceFile,
        outputFile: File,
        authoritativeSizeBytes: Long,
        identity: ImportTaskIdentity?,
        completion: Mr20PlayableLossAcceptance? = null
    ): ImportedRecordingEvent? {
        // A null identity or one for another device type yields null instead of an event tagged
        // with the wrong device.
        val scopedIdentity = identity?.takeIf { it.deviceType == deviceType } ?: return null
        // The size comes from the caller's authoritative value, not from the output file on disk.
        return ImportedRecordingEvent(
            identity = scopedIdentity,
            recording = ImportedRecording(
                sourceDevice = DeviceRef(scopedIdentity.deviceMac, scopedIdentity.deviceType),
                deviceDir = file.dir,
                sourceFileName = file.fileName,
                recordingId = SyncedDeviceFileStore.recordingId(file.fileName),
                recordedAtMs = DateFormatter.parseFileNameToEpochMs(file.fileName),
                durationSec = file.duration,
                authoritativeSizeBytes = authoritativeSizeBytes,
                localPath = outputFile.absolutePath,
                mimeType = "audio/mpeg",
                acceptedLoss = completion
            )
        )
    }
}
