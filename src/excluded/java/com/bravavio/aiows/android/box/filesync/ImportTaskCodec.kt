package com.bravavio.aiows.android.box.filesync

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException

object ImportTaskCodec {

    private val gson = Gson()

    fun encode(envelope: ImportTaskEnvelope): String = gson.toJson(toWire(envelope))

    fun decode(json: String): ImportTaskLoadOutcome {
        // Blank input, including whitespace only, counts as no saved task instead of a parse
        // failure.
        if (json.isBlank()) return ImportTaskLoadOutcome.Empty
        val wire = try {
            gson.fromJson(json, EnvelopeWire::class.java)
        } catch (e: JsonSyntaxException) {
            return ImportTaskLoadOutcome.Corrupt("json syntax: ${e.message}")
        } catch (e: Exception) {
            return ImportTaskLoadOutcome.Corrupt("json parse: ${e.message}")
        } ?: return ImportTaskLoadOutcome.Corrupt("json parsed to null")

        val version = wire.schemaVersion
            ?: return ImportTaskLoadOutcome.Corrupt("missing schemaVersion")
        // A version newer than this codec knows is reported as Unsupported rather than Corrupt, so
        // the caller can tell a newer payload apart from a damaged one.
        if (version > CURRENT_SCHEMA_VERSION) {
            return ImportTaskLoadOutcome.Unsupported(version)
        }
        if (version < MIN_MIGRATABLE_SCHEMA_VERSION) {
            return ImportTaskLoadOutcome.Corrupt("schemaVersion $version below migratable floor")
        }
        val taskVersion = wire.task?.schemaVersion
        // A task whose own schemaVersion is missing or differs from the envelope's is rejected
        // rather than migrated. For example, envelope 3 with task 2 is reported as corrupt.
        if (wire.task != null && (taskVersion == null || taskVersion != version)) {
            return ImportTaskLoadOutcome.Corrupt(
                "task schemaVersion $taskVersion != envelope $version",
            )
        }

        // Migration runs only after the version checks above, so it only ever sees versions from 1
        // to the current one.
        val migrated = migrate(wire, version)
        return toDomain(migrated)
    }

    /** Forward-migrate a wire envelope from [fromVersion] to [CURRENT_SCHEMA_VERSION]. */
    private fun migrate(wire: EnvelopeWire, fromVersion: Int): EnvelopeWire {
        // Only a version 1 payload takes this step: its envelope and task are stamped as version 2
        // and the task's deviceType is set to "HERA_CLIP". Versions 2 and above pass through
        // unchanged.
        val v2 = if (fromVersion == 1) {
            wire.copy(
                schemaVersion = 2,
                task = wire.task?.copy(
                    schemaVersion = 2,
                    deviceType = "HERA_CLIP",
                ),
            )
        } else {
            wire
        }
        // Any payload at version 4 or lower, including one just lifted from 1, is rewritten
        // straight to the current version. The per-file fields hasEverStarted, manualSelectionId,
        // manualSelectionAccepted and requiresOriginalResume are nulled, and connectionChoices and
        // pendingManualAdmissions are emptied, so no older payload carries them forward.
        return if (fromVersion <= 4) {
            v2.copy(
                schemaVersion = CURRENT_SCHEMA_VERSION,
                task = v2.task?.copy(
                    schemaVersion = CURRENT_SCHEMA_VERSION,
                    files = v2.task.files?.map { file ->
                        file.copy(
                            hasEverStarted = null,
                            manualSelectionId = null,
                            manualSelectionAccepted = null,
                            requiresOriginalResume = null,
                        )
                    },
                ),
                connectionChoices = emptyList(),
                pendingManualAdmissions = emptyList(),
            )
        } else {
            v2
        }
    }

    // ----- Domain → wire --------------------------------------------------------------------

    private fun toWire(envelope: ImportTaskEnvelope): EnvelopeWire = EnvelopeWire(
        schemaVersion = envelope.schemaVersion,
        accountEpoch = envelope.accountEpoch,
        task = envelope.task?.let { toWire(it) },
        pendingReview = envelope.pendingReview.map { toWire(it) },
        connectionChoices = envelope.connectionChoices.map { toWire(it) },
        pendingManualAdmissions = envelope.pendingManualAdmissions.map { toWire(it) },
        pendingFileRecoveries = envelope.pendingFileRecoveries.map { recovery ->
            RecoveryWire(
                deviceType = recovery.deviceType.name,
                deviceMac = recovery.deviceMac,
                sourceTaskId = recovery.sourceTaskId,
                sourceAttemptId = recovery.sourceAttemptId,
                file = toWire(recovery.file),
                markedAtMs = recovery.markedAtMs,
            )
        },
        lastDeferredBatch = envelope.lastDeferredBatch?.let { toWire(it) },
    )

    /**
     * Enums are stored by name, so renaming an enum constant changes the persisted text.
     */
    private fun toWire(task: ImportTask): TaskWire = TaskWire(
        schemaVersion = task.schemaVersion,
        taskId = task.taskId,
        attemptId = task.attemptId,
        deviceType = task.deviceType.name,
        deviceMac = task.deviceMac,
        origin = task.origin.name,
        createdAtMs = task.createdAtMs,
        updatedAtMs = task.updatedAtMs,
        completedAtMs = task.completedAtMs,
        files = task.files.map { toWire(it) },
        currentIndex = task.currentIndex,
        phase = task.phase.name,
        preReconcilePhase = task.preReconcilePhase?.name,
        interruptionReason = task.interruptionReason?.name,
        automaticRecoveryAttempts = JsonPrimitive(task.automaticRecoveryAttempts),
        mr20WifiRecovery = task.mr20WifiRecovery?.let { mr20 ->
            Mr20RecoveryWire(
                wifiRebuildsUsed = JsonPrimitive(mr20.wifiRebuildsUsed),
                bleFallbacksUsed = JsonPrimitive(mr20.bleFallbacksUsed),
                wifiRebuildSkipped = if (mr20.wifiRebuildSkipped) JsonPrimitive(true) else null,
                policyVersion = mr20.policyVersion?.let { JsonPrimitive(it) },
                extraWifiRebuildsUsed = if (mr20.policyVersion != null) {
                    JsonPrimitive(mr20.extraWifiRebuildsUsed)
                } else {
                    null
                },
                spentWifiFileKeys = if (mr20.policyVersion != null) {
                    gson.toJsonTree(mr20.spentWifiFileKeys)
                } else {
                    null
                },
                hotspotStallRebuildFileKey = mr20.hotspotStallRebuildFileKey?.let { JsonPrimitive(it) },
            )
        },
        replaySource = if (task.localOnly) "LOCAL_ONLY" else "CLOUD",
        localDeletionConfirmation = task.localDeletionConfirmation,
    )

    private fun toWire(file: ImportTaskFile): FileWire = FileWire(
        dir = file.dir,
        recordingId = file.recordingId,
        name = file.name,
        recordingEpochMs = file.recordingEpochMs,
        durationSec = file.durationSec,
        catalogSizeBytes = file.catalogSizeBytes,
        progressSizeBytes = file.progressSizeBytes,
        authoritativeSizeBytes = file.authoritativeSizeBytes,
        localAudioPath = file.localAudioPath,
        state = file.state.name,
        bleShortReadRecovery = file.bleShortReadRecovery,
        acceptedLoss = file.acceptedLoss,
        hasEverStarted = file.hasEverStarted?.let { JsonPrimitive(it) },
        manualSelectionId = file.manualSelectionId?.let { JsonPrimitive(it) },
        manualSelectionAccepted = file.manualSelectionAccepted?.let { JsonPrimitive(it) },
        requiresOriginalResume = file.requiresOriginalResume?.let { JsonPrimitive(it) },
    )

    private fun toWire(review: ImportTaskPendingReview): PendingReviewWire = PendingReviewWire(
        fileKey = review.fileKey,
        deviceMac = review.deviceMac,
        dir = review.dir,
        recordingId = review.recordingId,
        name = review.name,
        recordingEpochMs = review.recordingEpochMs,
        durationSec = review.durationSec,
        markedAtMs = review.markedAtMs,
    )

    /** Current schema version. Newer payloads are reported as unsupported. */
    const val CURRENT_SCHEMA_VERSION = 5

    /** Lowest version the codec can migrate forward. Older payloads reject as corrupt. */
    const val MIN_MIGRATABLE_SCHEMA_VERSION = 1
}
