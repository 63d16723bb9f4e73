package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

internal object ImportTaskCodec {
    // Validates every section of a stored envelope; the first problem found turns the whole load corrupt.
    private fun EnvelopeWire.toDomain(): ImportTaskLoadOutcome {
        // schemaVersion and accountEpoch are required because the task, choice and admission
        // parsers below take them as inputs.
        val version = schemaVersion ?: return ImportTaskLoadOutcome.Corrupt("missing schemaVersion")
        val epoch = accountEpoch ?: return ImportTaskLoadOutcome.Corrupt("missing accountEpoch")
        // A missing task section is allowed and yields a null task; only a present but unparseable
        // task makes the load corrupt.
        val taskValue = when (val parsed = task?.toDomain(version)) {
            null -> null
            is TaskParse.Ok -> parsed.value
            is TaskParse.Bad -> return ImportTaskLoadOutcome.Corrupt(parsed.reason)
        }
        val choices = mutableListOf<DeviceImportConnectionChoice>()
        val choiceWires = connectionChoices ?: emptyList()
        // Caps the list before parsing so an oversized stored file is rejected rather than walked;
        // exactly 256 entries still loads.
        if (choiceWires.size > 256) {
            return ImportTaskLoadOutcome.Corrupt("too many connection choices")
        }
        choiceWires.forEachIndexed { index, wire ->
            val choice = wire.toDomain(epoch)
                ?: return ImportTaskLoadOutcome.Corrupt("connectionChoices[$index]: invalid connection choice")
            // Each scope may carry at most one connection choice; a repeated scope is treated as
            // corruption, not resolved by last-wins.
            if (choices.any { it.scope == choice.scope }) {
                return ImportTaskLoadOutcome.Corrupt("duplicate connection choice")
            }
            choices += choice
        }

        val manualJournals = mutableListOf<DeviceManualImportJournal>()
        val admissionWires = pendingManualAdmissions ?: emptyList()
        if (admissionWires.size > 256) {
            return ImportTaskLoadOutcome.Corrupt("too many pending admissions")
        }
        admissionWires.forEachIndexed { index, wire ->
            val journal = wire.toDomain(epoch, version)
                ?: return ImportTaskLoadOutcome.Corrupt("pendingManualAdmissions[$index]: invalid admission")
            // Same one-per-scope rule as connection choices: a second journal for a scope fails
            // the load.
            if (manualJournals.any { it.scope == journal.scope }) {
                return ImportTaskLoadOutcome.Corrupt("duplicate pending admission")
            }
            manualJournals += journal
        }

        // Unlike the other lists, pending reviews have no size cap; each entry still has to parse.
        val reviews = mutableListOf<ImportTaskPendingReview>()
        (pendingReview ?: emptyList()).forEachIndexed { index, wire ->
            when (val parsed = wire.toDomain()) {
                is ReviewParse.Ok -> reviews += parsed.value
                is ReviewParse.Bad -> return ImportTaskLoadOutcome.Corrupt("pendingReview[$index]: ${parsed.reason}")
            }
        }
        val recoveries = mutableListOf<ImportFileRecovery>()
        val recoveryWires = pendingFileRecoveries ?: emptyList()
        // Recoveries get a larger cap of 10000 entries than choices and admissions.
        if (recoveryWires.size > 10000) {
            return ImportTaskLoadOutcome.Corrupt("too many pending file recoveries")
        }
        recoveryWires.forEach { wire ->
            if (wire == null) return ImportTaskLoadOutcome.Corrupt("null pending file recovery")
            // A recovery whose file section is absent or fails to parse is corrupt; it is never
            // dropped silently.
            val file = wire.file?.toDomain() as? FileParse.Ok
                ?: return ImportTaskLoadOutcome.Corrupt("invalid pending recovery file")
            val recovery = ImportFileRecovery(
                deviceType = wire.deviceType?.takeIf { it.isNotBlank() }
                    ?.let { raw -> DeviceType.values().firstOrNull { it.name == raw } }
                    ?: return ImportTaskLoadOutcome.Corrupt("invalid recovery device"),
                deviceMac = wire.deviceMac ?: return ImportTaskLoadOutcome.Corrupt("missing recovery MAC"),
                sourceTaskId = wire.sourceTaskId ?: return ImportTaskLoadOutcome.Corrupt("missing recovery task"),
                sourceAttemptId = wire.sourceAttemptId ?: return ImportTaskLoadOutcome.Corrupt("missing recovery attempt"),
                file = file.value,
                markedAtMs = wire.markedAtMs ?: return ImportTaskLoadOutcome.Corrupt("missing recovery time"),
            )
            // Recovery ids must be unique across the list, and each recovery must also pass its
            // own validity check.
            if (!recovery.valid || recoveries.any { it.id == recovery.id }) {
                return ImportTaskLoadOutcome.Corrupt("invalid/duplicate file recovery")
            }
            recoveries += recovery
        }
        val lastDeferred = lastDeferredBatch?.let { wire ->
            val parsed = wire.toDomain(version) as? TaskParse.Ok
                ?: return ImportTaskLoadOutcome.Corrupt("invalid deferred batch snapshot")
            // A deferred batch snapshot is only accepted for an MR20 task that stopped in
            // PARTIAL_DONE; any other device or phase is corrupt.
            if (parsed.value.deviceType != DeviceType.MR20 ||
                parsed.value.phase != ImportTaskPhase.PARTIAL_DONE
            ) {
                return ImportTaskLoadOutcome.Corrupt("invalid deferred batch phase")
            }
            parsed.value
        }
        return ImportTaskLoadOutcome.Valid(
            ImportTaskEnvelope(
                schemaVersion = version,
                accountEpoch = epoch,
                task = taskValue,
                pendingReviews = reviews,
                connectionChoices = choices,
                manualJournals = manualJournals,
                fileRecoveries = recoveries,
                lastDeferredBatch = lastDeferred,
            ),
        )
    }

}
