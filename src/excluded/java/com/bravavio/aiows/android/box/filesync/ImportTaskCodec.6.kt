/*
 * Defines the JSON wire shapes for a stored import task and for a manual-import journal that can
 * wrap one. Every field is nullable and many are raw Gson JsonElement values, so a record with
 * missing or differently typed keys still decodes, and these classes hold no logic of their own.
 * TaskWire nests ScopeWire, ClaimWire, FileWire and ProgressWire, and ProgressWire nests
 * RemainderWire. ManualJournalWire reuses FileWire and embeds a whole TaskWire as its previous
 * task.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.gson.JsonElement
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType

/**
 * All wire classes are private, so only code inside this object can build or read them.
 */
object ImportTaskCodec {

    /**
     * candidateIds is a list kept beside the keyed maps candidatesById and progressById, so
     * candidate order can be stored apart from lookup by id. minimumUtcDay and the two timestamps
     * are typed numbers, while most other scalars stay raw JsonElement.
     */
    private data class TaskWire(
        val taskId: JsonElement?,
        val retentionTaskId: JsonElement?,
        val kind: JsonElement?,
        val trigger: JsonElement?,
        val scope: ScopeWire?,
        val minimumUtcDay: Int?,
        val phase: JsonElement?,
        val claim: ClaimWire?,
        val candidatesById: Map<String, FileWire>?,
        val candidateIds: List<JsonElement>?,
        val progressById: Map<String, ProgressWire>?,
        val queuedRecoveries: List<FileWire>?,
        val activeRecoveryId: JsonElement?,
        val closureRegistered: JsonElement?,
        val currentRecoveryResumeRequested: JsonElement?,
        val currentRecoveryIsNewSession: JsonElement?,
        val currentRecoveryRequiresIncomingAuthorization: JsonElement?,
        val currentRecoveryPhase: JsonElement?,
        val acceptedManual: AcceptedManualWire?,
        val deletionRequested: JsonElement?,
        val deletionSubmitted: JsonElement?,
        val deletionFailure: JsonElement?,
        val createdAtMs: Long?,
        val updatedAtMs: Long?,
        val rollbackBudget: Int?,
    )

    /**
     * Has the same device-plus-accountEpoch shape as ScopeWire, but its device field is named ref,
     * so the JSON key differs.
     */
    private data class ClaimWire(
        val ref: DeviceWire?,
        val accountEpoch: Long?,
    )

    /**
     * Type and mac are plain strings and are null when the key is absent.
     */
    private data class DeviceWire(
        val type: String?,
        val mac: String?,
    )

    private data class ScopeWire(
        val deviceRef: DeviceWire?,
        val accountEpoch: Long?,
    )

    /**
     * Shared by task candidates, queued recoveries and journal transfer files. startedAtMs and
     * durationMs are Long, but endAnchorMs is raw.
     */
    private data class FileWire(
        val id: JsonElement?,
        val devicePath: String?,
        val size: JsonElement?,
        val version: JsonElement?,
        val utcDay: JsonElement?,
        val startedAtMs: Long?,
        val durationMs: Long?,
        val endAnchorMs: JsonElement?,
        val type: JsonElement?,
        val recordingDevice: JsonElement?,
        val shareTransferDevice: JsonElement?,
        val localFileIdentity: String?,
        val pendingCloudAbsenceAccountEpoch: JsonElement?,
        val pendingCloudAbsenceConfirmations: JsonElement?,
    )

    /**
     * Byte counters for one file stay raw, and the remainder fields sit beside the nested
     * RemainderWire.
     */
    private data class ProgressWire(
        val fileId: JsonElement?,
        val receivedBytes: JsonElement?,
        val expectedBytes: JsonElement?,
        val totalBytes: JsonElement?,
        val accountEpoch: Long?,
        val completionMode: JsonElement?,
        val appendBaseSize: JsonElement?,
        val remainderIntegrity: RemainderWire?,
        val remainderResumable: JsonElement?,
        val remainderStartOffset: JsonElement?,
        val remainderExpectedBytes: JsonElement?,
        val remainderTotalBytes: JsonElement?,
    )

    /**
     * Every value here is kept as a raw JsonElement.
     */
    private data class RemainderWire(
        val previousSize: JsonElement?,
        val deviceSize: JsonElement?,
        val durationMs: JsonElement?,
        val updatedAtMs: JsonElement?,
        val endAnchorMs: JsonElement?,
    )

    /**
     * Device identity is stored as two flat strings, deviceType and deviceMac, rather than a
     * DeviceWire. Through previousTask, one journal record can carry a full task snapshot.
     */
    private data class ManualJournalWire(
        val requestId: JsonElement?,
        val sessionId: JsonElement?,
        val accountEpoch: Long?,
        val previousSessionId: JsonElement?,
        val startsNewSession: JsonElement?,
        val queueVerifiedForSession: JsonElement?,
        val createdAtMs: Long?,
        val deviceType: String?,
        val deviceMac: String?,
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
        val deferredFileKeys: List<String>?,
    )


}
