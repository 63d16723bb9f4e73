/*
 * Deletes a batch of files from an MR20 device one at a time, then re-reads the device catalog to
 * decide what became of each file. A manager runs only one batch at a time, guarded by an atomic
 * flag that is set on entry and cleared in a finally block. Files go to the transport in list
 * order, and onProgress fires before each wire call. A rejection ends the loop early. An unknown
 * receipt, a failed catalog read or a catalog from another session marks every attempted file as
 * unknown.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode
import java.util.concurrent.atomic.AtomicBoolean

class Mr20FileDeleteManager(
    private val catalogSource: Mr20DeleteCatalogSource,
    private val transport: Mr20DeleteTransport,
    private val preflight: suspend () -> String? = { null }
) {
    // Claimed by compareAndSet, so a second concurrent call throws instead of waiting.
    private val active = AtomicBoolean(false)

    val isActive: Boolean
        get() = active.get()

    suspend fun deleteFiles(
        deviceMac: String,
        expectedScope: Mr20CatalogScope,
        files: List<DeviceFileSyncManager.DeviceFile>,
        onProgress: (Int, Int, String) -> Unit
    ): DeviceFileDeleteReport {
        // Local test mode refuses to delete before any other check runs.
        if (DeviceTransferLocalTestMode.enabled) {
            throw Mr20DeleteUnavailableException("本地传输实验保留设备原件，不能删除")
        }
        // An empty list returns an empty report without claiming the flag or running preflight.
        if (files.isEmpty()) {
            return DeviceFileDeleteReport(emptyList(), emptyList(), stoppedOnUnknownReceipt = false)
        }
        if (!active.compareAndSet(false, true)) {
            throw Mr20DeleteUnavailableException("已有删除任务正在进行")
        }
        try {
            // The scope must describe an MR20 whose MAC matches deviceMac, ignoring case; anything
            // else is treated as a stale catalog.
            if (expectedScope.device.type != DeviceType.MR20 ||
                !expectedScope.device.mac.equals(deviceMac, ignoreCase = true)
            ) {
                throw Mr20DeleteUnavailableException("文件目录已过期，请刷新后重试")
            }
            // A non-null preflight message aborts the batch with that message as its text; the
            // default preflight always lets it proceed.
            preflight()?.let { throw Mr20DeleteUnavailableException(it) }

            val attempts = mutableListOf<DeleteAttempt>()
            for ((index, file) in files.withIndex()) {
                onProgress(index + 1, files.size, file.fileName)
                val wireResult = transport.delete(file, expectedScope)
                attempts += DeleteAttempt(file, wireResult)
                // Returns at once without a catalog re-read, so earlier files that were
                // acknowledged are also reported as unknown.
                if (wireResult == Mr20DeleteWireResult.OUTCOME_UNKNOWN) {
                    return unknownReport(
                        selectedFiles = files,
                        attempts = attempts
                    )
                }
                // Stop at the first rejection; the catalog re-read below settles each attempt.
                if (wireResult == Mr20DeleteWireResult.ACK_ERR) {
                    break
                }
            }

            // Only the distinct directories of attempted files are re-read; for example, three
            // attempts in two directories enumerate two.
            return when (
                val enumeration =
                    catalogSource.enumerate(
                        expectedScope,
                        attempts.map { it.file.dir }.distinct()
                    )
            ) {
                is Mr20CatalogResult.Success -> {
                    // If the snapshot comes from another account or session epoch, a missing file
                    // there proves nothing.
                    if (!sameDeleteSession(enumeration.snapshot.scope, expectedScope)) {
                        unknownReport(
                            selectedFiles = files,
                            attempts = attempts
                        )
                    } else {
                        // Absence from the snapshot wins over the wire result: a file that got
                        // ACK_ERR but is gone counts as DELETED, while a file that was
                        // acknowledged but is still listed counts as OUTCOME_UNKNOWN.
                        val results = attempts.map { attempt ->
                            DeviceFileDeleteResult(
                                attempt.file,
                                when {
                                    !contains(enumeration.snapshot, attempt.file) ->
                                        DeleteOutcome.DELETED
                                    attempt.wireResult == Mr20DeleteWireResult.ACK_ERR ->
                                        DeleteOutcome.REJECTED
                                    else -> DeleteOutcome.OUTCOME_UNKNOWN
                                }
                            )
                        }
                        // With 5 files and a rejection on the 2nd, there are 2 attempts and the
                        // last 3 files are not attempted.
                        DeviceFileDeleteReport(
                            results = results,
                            notAttempted = files.drop(attempts.size),
                            stoppedOnUnknownReceipt =
                                results.any {
                                    it.outcome == DeleteOutcome.OUTCOME_UNKNOWN
                                }
                        )
                    }
                }
                is Mr20CatalogResult.Failure ->
                    unknownReport(files, attempts)
            }
        } finally {
            // Runs on every exit, including throws and early returns, so the next batch can start.
            active.set(false)
        }
    }

    // Every attempt becomes unknown, and the stop flag is always true.
    private fun unknownReport(
        selectedFiles: List<DeviceFileSyncManager.DeviceFile>,
        attempts: List<DeleteAttempt>
    ): DeviceFileDeleteReport {
        return DeviceFileDeleteReport(
            results = attempts.map { DeviceFileDeleteResult(it.file, DeleteOutcome.OUTCOME_UNKNOWN) },
            notAttempted = selectedFiles.drop(attempts.size),
            stoppedOnUnknownReceipt = true
        )
    }

    private fun sameDeleteSession(
        scope: Mr20CatalogScope,
        other: Mr20CatalogScope
    ): Boolean {
        // Both scopes must match on account epoch, device type, MAC (ignoring case) and session
        // epoch.
        return scope.accountEpoch == other.accountEpoch &&
            scope.device.type == other.device.type &&
            scope.device.mac.equals(other.device.mac, ignoreCase = true) &&
            scope.sessionEpoch == other.sessionEpoch
    }

    private fun contains(
        snapshot: DeviceCatalogSnapshot,
        file: DeviceFileSyncManager.DeviceFile
    ): Boolean {
        // A file counts as present only if a directory with its name lists an entry with the same
        // directory and file name.
        return snapshot.directories.any { directory ->
            directory.name == file.dir && directory.files.any { observed ->
                observed.directory == file.dir && observed.name == file.fileName
            }
        }
    }

    private data class DeleteAttempt(
        val file: DeviceFileSyncManager.DeviceFile,
        val wireResult: Mr20DeleteWireResult
    )
}
