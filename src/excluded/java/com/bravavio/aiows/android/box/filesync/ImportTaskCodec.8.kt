/*
 * Declares Gson-readable wire shapes for a stored manual import journal, its tasks, cloud claims
 * and retained manual sessions, plus a private result type for turning a parsed task into an
 * ImportTask or a rejection reason. Every wire field is nullable, so an absent key yields null
 * rather than a parse failure, and presence checks fall to later code.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

object ImportTaskCodec {

    /**
     * Parse outcome: Ok carries the built ImportTask, while Bad carries a text reason instead of
     * throwing.
     */
    private interface TaskParse {
        data class Ok(val value: ImportTask) : TaskParse
        data class Bad(val reason: String) : TaskParse
    }

    /**
     * Top-level journal record. Ids and flags typed as JsonElement stay raw, so their JSON type
     * can be checked before conversion. It nests FileWire, CloudClaimWire and a previous TaskWire.
     */
    private data class ManualJournalWire(
        val accountEpoch: Long?,
        val deviceType: String?,
        val deviceMac: String?,
        val requestId: JsonElement?,
        val sessionId: JsonElement?,
        val previousSessionId: JsonElement?,
        val startsNewSession: JsonElement?,
        val queueVerifiedForSession: JsonElement?,
        val createdAtMs: Long?,
        val deferAutomaticRemainder: JsonElement?,
        val transferFiles: List<FileWire>?,
        val cloudClaims: List<CloudClaimWire>?,
        val retainedTaskId: JsonElement?,
        val retainedStartedFileKeys: List<String>?,
        val transferTaskId: JsonElement?,
        val cloudAccepted: JsonElement?,
        val runtimeAccepted: JsonElement?,
        val connectionEndedDuringPreparation: JsonElement?,
        val previousTask: TaskWire?,
        val handoverApplied: JsonElement?,
        val localOnly: JsonElement?,
        val localDeletionConfirmation: JsonElement?,
        val preparedTaskId: JsonElement?,
        val preparedTaskAttemptId: JsonElement?,
        val preparedTaskPhase: JsonElement?,
        val deferredFileKeys: List<String>? = null
    )

    /**
     * One cloud claim, used both by the journal and by each TaskWire.
     */
    private data class CloudClaimWire(
        val accountEpoch: Long?,
        val taskId: String?,
        val deviceType: String?,
        val deviceMac: String?,
        val organizationId: String?,
        val audioTaskIdentityId: String?,
        val claimedAudioTaskIdList: List<String>?
    )

    /**
     * closeoutGuard is read from the JSON key closeout_guard, not from its field name.
     * taskAttemptId and closeoutPitaronBoxVersion stay raw JsonElement values.
     */
    private data class TaskWire(
        val taskId: String?,
        val taskAttemptId: JsonElement?,
        val deviceType: String?,
        val deviceMac: String?,
        val taskPhase: String?,
        val pitaronRelationship: String?,
        val closeoutPitaronBoxVersion: JsonElement?,
        @SerializedName("closeout_guard")
        val closeoutGuard: CloseoutGuardState?,
        val localOnlyManualTransfer: Boolean?,
        val localDeletionEligible: Boolean?,
        val createdAtMs: Long?,
        val pinnedCloudConfig: PinnedCloudConfig?,
        val files: List<FileWire>?,
        val cloudClaims: List<CloudClaimWire>?
    )

    /**
     * Retained manual session record whose observations are kept as plain strings.
     */
    private data class RetainedManualSessionWire(
        val manualSourceKey: String?,
        val accountEpoch: Long?,
        val audioTaskIdentityId: String?,
        val observations: List<String>?
    )

}
