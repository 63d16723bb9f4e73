package com.bravavio.aiows.android.box.filesync

import com.google.gson.JsonElement

/**
 * Converts import task state to and from its wire form; only the manual journal shape appears
 * here, as a private nested type.
 */
object ImportTaskCodec {

    /**
     * Every field defaults to null, so a journal with keys missing still deserializes. Flags and
     * ids are raw JsonElement, not typed, so each one's JSON type is left for the reader of this
     * wire form to check.
     */
    private data class ManualJournalWire(
        val accountEpoch: Long? = null,
        val deviceType: String? = null,
        val deviceMac: String? = null,
        val requestId: JsonElement? = null,
        val sessionId: JsonElement? = null,
        val previousSessionId: JsonElement? = null,
        val startsNewSession: JsonElement? = null,
        val queueVerifiedForSession: JsonElement? = null,
        val createdAtMs: Long? = null,
        val deferAutomaticRemainder: JsonElement? = null,
        val transferFiles: List<FileWire>? = null,
        val cloudClaims: List<CloudClaimWire>? = null,
        val retainedTaskId: JsonElement? = null,
        val retainedStartedFileKeys: List<String>? = null,
        val transferTaskId: JsonElement? = null,
        val cloudAccepted: JsonElement? = null,
        val runtimeAccepted: JsonElement? = null,
        val connectionEndedDuringPreparation: JsonElement? = null,
        val previousTask: TaskWire? = null,
        val handoverApplied: JsonElement? = null,
        val localOnly: JsonElement? = null,
        val localDeletionConfirmation: JsonElement? = null,
        val preparedTaskId: JsonElement? = null,
        val preparedTaskAttemptId: JsonElement? = null,
        val preparedTaskPhase: JsonElement? = null,
        val deferredFileKeys: List<String>? = null
    )
}
