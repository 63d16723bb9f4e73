/*
 * Writes one imported recording to the Room-backed ledger under the given account fingerprint. It
 * carries over the task's local-only flag and a measured duration that may be null.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.HeraLedgerDatabase

internal class CommittedProofRecorder(
    private val coordinator: FileSyncCoordinator,
    private val sourceTask: ImportTask,
    private val measuredDuration: Long?,
    private val event: ImportedRecordingEvent,
) {
    suspend fun record(accountFingerprint: String) {
        // A new ledger is built on each call, so its owner provider always returns this call's
        // fingerprint.
        val ledger = RoomImportedRecordingLedger(
            dao = HeraLedgerDatabase.getInstance(coordinator.context).cardFileInfoEntityDao(),
            ownerFingerprintProvider = { accountFingerprint },
            localOnly = sourceTask.localOnly,
            measuredDurationMs = measuredDuration,
        )
        ledger.record(event.recording)
    }
}
