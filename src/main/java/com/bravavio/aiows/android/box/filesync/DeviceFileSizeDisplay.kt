/*
 * Chooses a displayed byte size for a device file: the first non-negative known size in priority
 * order, else a duration estimate for HERA_CLIP only. taskFileBytes builds that ordered list from
 * an import task and an optional progress event.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.eventbus.AppEvent

object DeviceFileSizeDisplay {
    private const val ESTIMATED_BLIND_CLIP_BYTES_PER_SEC = 4_000L

    fun bytes(
        deviceType: DeviceType,
        durationSec: Int,
        vararg knownBytes: Long?,
    ): Long? {
        // Argument order is priority; 0 counts as a known size, while negative values are skipped.
        knownBytes.firstOrNull { it != null && it >= 0L }?.let { return it }
        // No known size: estimate from the duration for HERA_CLIP devices only.
        return if (deviceType == DeviceType.HERA_CLIP && durationSec > 0) {
            // For 30 s this gives 30 * 4_000 = 120_000 bytes.
            durationSec * ESTIMATED_BLIND_CLIP_BYTES_PER_SEC
        } else {
            null
        }
    }

    fun taskFileBytes(
        task: ImportTask,
        file: ImportTaskFile,
        identity: ImportTaskIdentity?,
        event: AppEvent.FileSyncProgressEvent?,
    ): Long? {
        // The live declared size is used only if positive and the task, event, progress and file
        // agree on the same attempt and currently importing file.
        val liveBytes = event
            ?.fileByteProgress
            ?.takeIf { progress ->
                progress.declared > 0L &&
                    identity?.sameAttempt(ImportTaskIdentity.of(identity.accountEpoch, task)) == true &&
                    event.identity?.sameAttempt(identity) == true &&
                    progress.identity.sameAttempt(identity) &&
                    file.state == ImportFileState.IMPORTING &&
                    task.currentFile?.key(task.deviceMac) == file.key(task.deviceMac) &&
                    progress.fileKey == file.key(task.deviceMac)
            }
            ?.declared
        return bytes(
            task.deviceType,
            file.durationSec,
            file.acceptedLoss?.takeIf { it.valid }?.receivedBytes,
            liveBytes,
            file.authoritativeSizeBytes,
            file.progressSizeBytes,
            file.catalogSizeBytes,
        )
    }
}
