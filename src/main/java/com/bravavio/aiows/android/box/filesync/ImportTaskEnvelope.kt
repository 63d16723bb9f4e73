/*
 * Bundles one account epoch's persisted import state, tagged with a schema version: the current
 * task, pending reviews, connection choices, manual admission journals, file recoveries and the
 * last deferred batch.
 */
package com.bravavio.aiows.android.box.filesync

/** Versioned envelope holding the import task and its pending lists. */
data class ImportTaskEnvelope(
    val schemaVersion: Int,
    val accountEpoch: Long,
    val task: ImportTask?,
    val pendingReview: List<ImportTaskPendingReview>,
    val connectionChoices: List<DeviceImportConnectionChoice> = emptyList(),
    val pendingManualAdmissions: List<DeviceManualImportJournal> = emptyList(),
    val pendingFileRecoveries: List<ImportFileRecovery> = emptyList(),
    val lastDeferredBatch: ImportTask? = null,
) {
    companion object {
        /** Size caps for the pending lists. */
        const val MAX_PENDING_REVIEW = 500
        const val MAX_PENDING_FILE_RECOVERIES = 10_000

        /**
         * Builds schema version 5 with no task, no deferred batch and every list empty.
         */
        fun empty(accountEpoch: Long): ImportTaskEnvelope = ImportTaskEnvelope(
            schemaVersion = 5,
            accountEpoch = accountEpoch,
            task = null,
            pendingReview = emptyList(),
        )
    }
}
