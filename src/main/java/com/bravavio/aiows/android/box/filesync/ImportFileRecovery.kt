/*
 * Keys a pending recovery by device and file and checks it against the file's BLE short-read
 * proof.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

/**
 * Pending recovery of a failed MR20 file whose BLE short read was observed in the source attempt.
 */
data class ImportFileRecovery(
    val deviceType: DeviceType,
    val deviceMac: String,
    val sourceTaskId: String,
    val sourceAttemptId: Int,
    val file: ImportTaskFile,
    val markedAtMs: Long
) {
    /**
     * Uppercasing the MAC lets one file's id match across MAC letter case.
     */
    val id: String
        get() = "${deviceType.name}|${deviceMac.uppercase()}|${file.key(deviceMac)}"

    val fileKey: String
        get() = file.key(deviceMac)

    val valid: Boolean
        get() {
            // Without proof the record is invalid.
            val proof = file.bleShortReadRecovery ?: return false
            // Proof must be from the source attempt, forbid retry and require a Wi-Fi choice; its
            // declared bytes must equal the file size, and lossy or locally saved files are
            // excluded.
            return deviceType == DeviceType.MR20 &&
                deviceMac.isNotBlank() &&
                sourceTaskId.isNotBlank() &&
                sourceAttemptId > 0 &&
                markedAtMs >= 0L &&
                file.state == ImportFileState.FAILED &&
                file.dir.isNotBlank() &&
                file.recordingId.isNotBlank() &&
                file.name.isNotBlank() &&
                proof.valid &&
                proof.observedAttemptId == sourceAttemptId &&
                !proof.permitsRetry &&
                proof.needsUserWifiChoice == true &&
                file.authoritativeSizeBytes == proof.declaredBytes &&
                file.acceptedLoss == null &&
                file.localAudioPath == null
        }
}
