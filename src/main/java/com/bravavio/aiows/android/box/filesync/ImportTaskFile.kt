/*
 * Models one recording within an import task and converts it to and from
 * DeviceFileSyncManager.DeviceFile. from() leaves catalogSizeBytes null and puts the device's
 * reported size into progressSizeBytes. toDeviceFile() sends progressSizeBytes back, using
 * catalogSizeBytes only when that is null.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.utils.DateFormatter

data class ImportTaskFile(
    val dir: String,
    val recordingId: String,
    val name: String,
    val recordingEpochMs: Long?,
    val durationSec: Int,
    val catalogSizeBytes: Long? = null,
    val authoritativeSizeBytes: Long? = null,
    val localAudioPath: String? = null,
    val state: ImportFileState = ImportFileState.WAITING,
    val bleShortReadRecovery: Mr20BleShortReadRecovery? = null,
    val acceptedLoss: Mr20PlayableLossAcceptance? = null,
    val hasEverStarted: Boolean? = null,
    val manualSelectionId: String? = null,
    val manualSelectionAccepted: Boolean? = null,
    val requiresOriginalResume: Boolean? = null,
    /**
     * Download progress size; defaults to [catalogSizeBytes].
     */
    val progressSizeBytes: Long? = catalogSizeBytes,
) {
    /**
     * The key depends only on the device MAC, dir and name, so two entries with the same path but
     * different recordingId or state share a key.
     */
    fun key(deviceMac: String): String = SyncedDeviceFileStore.buildKey(deviceMac, dir, name)

    /**
     * A negative size becomes null here rather than falling back, because the elvis check only
     * tests for null. For example, progressSizeBytes -1 yields null even when catalogSizeBytes is
     * set, while 0 is kept.
     */
    internal fun toDeviceFile(): DeviceFileSyncManager.DeviceFile =
        DeviceFileSyncManager.DeviceFile(
            dir = dir,
            fileName = name,
            duration = durationSec,
            catalogSizeBytes = (progressSizeBytes ?: catalogSizeBytes)?.takeIf { it >= 0L },
        )

    companion object {
        // catalogSizeBytes is passed explicitly as null, so the device size is set on
        // progressSizeBytes alone instead of coming through its default.
        fun from(file: DeviceFileSyncManager.DeviceFile): ImportTaskFile = ImportTaskFile(
            dir = file.dir,
            recordingId = SyncedDeviceFileStore.recordingId(file.fileName),
            name = file.fileName,
            recordingEpochMs = DateFormatter.parseFileNameToEpochMs(file.fileName),
            durationSec = file.duration,
            catalogSizeBytes = null,
            hasEverStarted = false,
            requiresOriginalResume = false,
            progressSizeBytes = file.catalogSizeBytes,
        )
    }
}
