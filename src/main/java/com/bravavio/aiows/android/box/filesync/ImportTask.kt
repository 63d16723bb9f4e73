/*
 * Holds one import run for a single device: the files and their states, a cursor into them, phase
 * and recovery bookkeeping, and timestamps. Each derived property rescans files on every read, and
 * file keys combine each file with deviceMac.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import java.util.UUID

data class ImportTask(
    val schemaVersion: Int,
    val taskId: String,
    val attemptId: Int,
    val deviceType: DeviceType,
    val deviceMac: String,
    val origin: SyncStartOrigin,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val completedAtMs: Long?,
    val files: List<ImportTaskFile>,
    val currentIndex: Int,
    val phase: ImportTaskPhase,
    val preReconcilePhase: ImportTaskPhase? = null,
    val interruptionReason: ImportTaskInterruptionReason? = null,
    val automaticRecoveryAttempts: Int = 0,
    val mr20WifiRecovery: Mr20WifiRecoveryBudget? = null,
    val localOnly: Boolean = false,
    val localDeletionConfirmation: String? = null,
) {
    val ownedFileKeys: List<String>
        get() = files.map { it.key(deviceMac) }

    val doneCount: Int get() = files.count { it.state == ImportFileState.DONE }

    val failedFiles: List<ImportTaskFile>
        get() = files.filter { it.state == ImportFileState.FAILED }

    val outcomeUnknownFiles: List<ImportTaskFile>
        get() = files.filter { it.state == ImportFileState.OUTCOME_UNKNOWN }

    val resumableFiles: List<ImportTaskFile>
        get() = files.filter { it.state.isResumable() }

    /**
     * A currentIndex that is negative or past the end gives null instead of throwing.
     */
    val currentFile: ImportTaskFile?
        get() = files.getOrNull(currentIndex)

    fun fileByKey(fileKey: String): ImportTaskFile? = files.firstOrNull { it.key(deviceMac) == fileKey }

    companion object {
        private const val TASK_ID_MAC_TAIL = 4

        fun newTaskId(nowMs: Long, deviceMac: String): String {
            // Only letters and digits are kept, then the last four are lowercased, so
            // "AA:BB:CC:DD:EE:0F" gives "ee0f". A shorter MAC gives all that remains.
            val tail = deviceMac.filter(Char::isLetterOrDigit).takeLast(TASK_ID_MAC_TAIL).lowercase()
            // The random UUID keeps ids distinct even for the same device and millisecond.
            return "t-$nowMs-${UUID.randomUUID()}-$tail"
        }
    }
}
