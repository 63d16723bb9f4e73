package com.bravavio.aiows.android.box.filesync

import com.google.gson.JsonElement
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType

object ImportTaskCodec {

    /**
     * Fields stay nullable or raw JsonElement so decoding can tell absent, JSON null and wrongly
     * typed values apart.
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

    private data class ClaimWire(
        val ref: DeviceWire?,
        val accountEpoch: Long?,
    )

    private data class DeviceWire(
        val type: String?,
        val mac: String?,
    )

    private data class ScopeWire(
        val deviceRef: DeviceWire?,
        val accountEpoch: Long?,
    )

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

    private data class AcceptedManualWire(
        val requestId: JsonElement?,
        val sessionId: JsonElement?,
        val fingerprint: JsonElement?,
        val selectedCount: Int?,
        val acceptedAtMs: Long?,
        val transferTaskId: JsonElement?,
    )

    private data class RemainderWire(
        val previousSize: JsonElement?,
        val deviceSize: JsonElement?,
        val durationMs: JsonElement?,
        val updatedAtMs: JsonElement?,
        val endAnchorMs: JsonElement?,
    )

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

    private data class CloudClaimWire(
        val fileKey: JsonElement?,
        val objectKeyHash: JsonElement?,
    )

    /**
     * Decodes a persisted manual import journal; any malformed field, a foreign account epoch
     * or a journal that fails its own validity check yields null.
     */
    private fun ManualJournalWire.toDomain(
        accountEpoch: Long,
        writerVersion: Int,
    ): DeviceManualImportJournal? {
        // A journal written under another account epoch is never restored for the current one.
        if (this.accountEpoch != accountEpoch) return null
        // The type name must match an enum entry exactly and be a recording device; anything else
        // rejects the journal.
        val deviceType = deviceType?.takeIf(String::isNotBlank)
            ?.let { raw -> DeviceType.entries.firstOrNull { it.name == raw } }
            ?.takeIf(DeviceType::isRecordingDevice)
            ?: return null
        // Only a colon-separated six-octet MAC in either letter case is accepted, for example
        // 0a:1B:2c:3D:4e:5F.
        val deviceMac = deviceMac?.takeIf { it.matches(Regex("[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){5}")) }
            ?: return null
        val deviceRef = DeviceRef(deviceMac, deviceType)
        // The scope factory may refuse the pair, which also rejects the journal.
        val scope = DeviceImportPresentationScope.of(accountEpoch, deviceRef) ?: return null
        val transferFiles = transferFiles?.map { wire ->
            val decoded = wire.toDomain()
            if (decoded !is FileParse.Ok) return null
            decoded.value
        } ?: return null
        val cloudClaims = cloudClaims?.map { wire ->
            DeviceManualImportCloudClaim(
                fileKey = wire.fileKey.strictString() ?: return null,
                objectKeyHash = wire.objectKeyHash.strictString() ?: return null,
            )
        } ?: return null
        // A missing previous task is allowed, but one that is present and fails to decode rejects
        // the journal.
        val previousTask = previousTask?.let { wire ->
            val decoded = wire.toDomain(writerVersion)
            if (decoded !is TaskParse.Ok) return null
            decoded.value
        }
        // These optional ids may be absent or JSON null, but any other non-string value makes the
        // journal unreadable rather than silently becoming null.
        if (listOf(previousSessionId, retainedTaskId, transferTaskId, localDeletionConfirmation)
                .any { it != null && !it.isJsonNull && it.strictString() == null }
        ) return null
        // Duplicate keys are rejected before the list becomes a set, so a journal that repeats a
        // key is refused instead of being collapsed.
        deferredFileKeys?.let { if (it.size != it.toSet().size) return null }
        // Unlike deferredFileKeys, this list is required; a missing list rejects the journal, and
        // duplicates are refused for the same reason.
        val retainedStartedFileKeys = retainedStartedFileKeys
            ?.takeIf { it.size == it.toSet().size }
            ?: return null
        val parkedTaskId = optionalString(preparedTaskId)
        // Only a JSON number whose text is a plain non-negative decimal is accepted, so 3 passes
        // while 3.0, 1e2, -1 or a quoted "3" fail; a value beyond Int range also fails through
        // toIntOrNull.
        val parkedTaskAttemptId = preparedTaskAttemptId
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.toString()
            ?.takeIf { it.matches(Regex("0|[1-9][0-9]*")) }
            ?.toIntOrNull()
        val phaseText = optionalString(preparedTaskPhase)
        val parkedTaskPhase = phaseText
            ?.takeIf(String::isNotBlank)
            ?.let { raw -> ImportTaskPhase.entries.firstOrNull { it.name == raw } }
        // A field that is present and not JSON null but fails to parse rejects the whole journal
        // instead of being dropped; only an absent or explicit null field leaves the prepared
        // value null.
        if ((preparedTaskId != null && !preparedTaskId.isJsonNull && parkedTaskId == null) ||
            (preparedTaskAttemptId != null && !preparedTaskAttemptId.isJsonNull && parkedTaskAttemptId == null) ||
            (preparedTaskPhase != null && !preparedTaskPhase.isJsonNull && parkedTaskPhase == null)
        ) return null
        val journal = DeviceManualImportJournal(
            scope = scope,
            requestId = requestId.strictString() ?: return null,
            sessionId = sessionId.strictString() ?: return null,
            previousSessionId = optionalString(previousSessionId),
            startsNewSession = startsNewSession.strictBoolean() ?: return null,
            queueVerifiedForSession = queueVerifiedForSession.strictBoolean() ?: return null,
            createdAtMs = createdAtMs ?: return null,
            deferAutomaticRemainder = deferAutomaticRemainder.strictBoolean() ?: return null,
            transferFiles = transferFiles,
            cloudClaims = cloudClaims,
            retainedTaskId = optionalString(retainedTaskId),
            retainedStartedFileKeys = retainedStartedFileKeys.toSet(),
            transferTaskId = optionalString(transferTaskId),
            cloudAccepted = cloudAccepted.strictBoolean() ?: return null,
            runtimeAccepted = runtimeAccepted.strictBoolean() ?: return null,
            connectionEndedDuringPreparation = connectionEndedDuringPreparation.strictBoolean() ?: return null,
            previousTask = previousTask,
            handoverApplied = handoverApplied.strictBoolean() ?: return null,
            localOnly = localOnly.strictBoolean() ?: return null,
            localDeletionConfirmation = optionalString(localDeletionConfirmation),
            preparedTaskId = parkedTaskId,
            preparedTaskAttemptId = parkedTaskAttemptId,
            preparedTaskPhase = parkedTaskPhase,
            deferredFileKeys = deferredFileKeys?.toSet(),
        )
        // The field-level checks above do not cover cross-field consistency; the journal's own
        // validity check for this epoch decides the final result.
        return journal.takeIf { it.isValid(accountEpoch) }
    }

    /**
     * Absent and JSON null both mean no value; any other non-string element yields null here,
     * which callers above treat as an error.
     */
    private fun optionalString(value: JsonElement?): String? =
        if (value == null || value.isJsonNull) null else value.strictString()

}
