package com.bravavio.aiows.android.box.filesync

import com.google.gson.JsonElement

/**
 * Gson-shaped wire models for persisted import tasks; every field is nullable because Gson can
 * leave any absent key null, so readers must check each value before use.
 */
object ImportTaskCodec {

    private data class EnvelopeWire(
        val schemaVersion: Int?,
        val accountEpoch: Long?,
        val task: TaskWire?,
        val pendingReview: List<PendingReviewWire>?,
        val connectionChoices: List<ConnectionChoiceWire>? = null,
        val pendingManualAdmissions: List<ManualJournalWire>? = null,
        val pendingFileRecoveries: List<RecoveryWire>? = null,
        val lastDeferredBatch: TaskWire? = null
    )

    private data class ConnectionChoiceWire(
        val accountEpoch: Long?,
        val deviceType: String?,
        val deviceMac: String?,
        val sessionId: String?,
        val endConfirmed: JsonElement?,
        val pause: ConnectionPauseWire?,
        val queueVerified: JsonElement?,
        val provenNewFileKeys: List<String>?,
        val lastAccepted: AcceptedManualWire?
    )

    private data class ConnectionPauseWire(
        val requestId: String?,
        val acceptedAtMs: Long?,
        val retainedTaskId: String?,
        val retainedStartedFileKeys: List<String>?,
        val deferredFileKeys: List<String>? = null
    )

}
