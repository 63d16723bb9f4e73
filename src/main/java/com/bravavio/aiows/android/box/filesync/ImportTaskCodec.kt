/*
 * Converts an ImportTaskEnvelope to and from JSON with Gson. The envelope holds an optional task,
 * pending reviews, connection choices, manual admission journals, file recoveries and a last
 * deferred batch. Encoding maps each domain object onto a private wire data class, stores enums by
 * name and keeps many flags and counters as raw JsonElements. Decoding parses into the same wire
 * classes and checks the envelope and task schema versions against the supported range. It then
 * migrates older payloads forward to CURRENT_SCHEMA_VERSION and rebuilds and validates each
 * section. The result is an ImportTaskLoadOutcome: Empty, Unsupported, Corrupt carrying the first
 * failure's reason, or Valid.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException

/**
 * Holds no state except the shared Gson instance, so encode and decode need no setup and no call
 * order.
 */
object ImportTaskCodec {

    /**
     * Uses default settings. Gson's default serialization leaves null properties out of the
     * output, so any nullable wire field left null is simply absent from the stored JSON. The same
     * instance also turns spentWifiFileKeys into a JSON tree during encoding.
     */
    private val gson = Gson()

    /**
     * Performs no validation and keeps whatever schemaVersion the envelope carries. A payload
     * written with an older version is migrated on the next decode, and one written with a newer
     * version decodes as Unsupported.
     */
    fun encode(envelope: ImportTaskEnvelope): String = gson.toJson(toWire(envelope))

    fun decode(json: String): ImportTaskLoadOutcome {
        // An empty or whitespace-only string means nothing has been stored, so it yields Empty
        // instead of Corrupt.
        if (json.isBlank()) return ImportTaskLoadOutcome.Empty
        // Gson returns null for the JSON literal null, and the elvis after the catch blocks turns
        // that into Corrupt. Fields missing from the JSON stay null in the wire object, which is
        // why every wire field is nullable and checked later.
        val wire = try {
            gson.fromJson(json, EnvelopeWire::class.java)
        } catch (e: JsonSyntaxException) {
            // Malformed JSON text, and values whose JSON kind does not fit the declared Kotlin
            // type, normally surface from Gson as JsonSyntaxException.
            return ImportTaskLoadOutcome.Corrupt("json syntax: ${e.message}")
        } catch (e: Exception) {
            // Catches every other exception as well, so a parse failure always comes back as
            // Corrupt and never reaches the caller as a throw.
            return ImportTaskLoadOutcome.Corrupt("json parse: ${e.message}")
        } ?: return ImportTaskLoadOutcome.Corrupt("json parsed to null")

        // A payload without an envelope version counts as damaged, not as coming from another
        // writer.
        val version = wire.schemaVersion
            ?: return ImportTaskLoadOutcome.Corrupt("missing schemaVersion")
        // Example: a stored schemaVersion of 6 while CURRENT_SCHEMA_VERSION is 5 gives
        // Unsupported(6). This lets callers tell data written by a newer codec apart from damaged
        // data.
        if (version > CURRENT_SCHEMA_VERSION) {
            return ImportTaskLoadOutcome.Unsupported(version)
        }
        // With the floor at 1, a version of 0 or any negative number ends up here as Corrupt.
        if (version < MIN_MIGRATABLE_SCHEMA_VERSION) {
            return ImportTaskLoadOutcome.Corrupt("schemaVersion $version below migratable floor")
        }
        // The nested task carries its own schemaVersion, and it must be present and equal to the
        // envelope's version before migration runs. Example: an envelope at 3 with a task at 2
        // gives Corrupt "task schemaVersion 2 != envelope 3". An envelope with no task skips this
        // check.
        val taskVersion = wire.task?.schemaVersion
        if (wire.task != null && (taskVersion == null || taskVersion != version)) {
            return ImportTaskLoadOutcome.Corrupt(
                "task schemaVersion $taskVersion != envelope $version",
            )
        }

        // Runs only after the version gates, so migrate only ever sees versions 1 through
        // CURRENT_SCHEMA_VERSION.
        val migrated = migrate(wire, version)
        return migrated.toDomain()
    }

    /** Forward-migrate a wire envelope from [fromVersion] to [CURRENT_SCHEMA_VERSION]. */
    private fun migrate(wire: EnvelopeWire, fromVersion: Int): EnvelopeWire {
        // The first step applies only to version 1. It raises the envelope and task versions to 2
        // and overwrites the task's deviceType with the name HERA_CLIP. Every other version passes
        // through this step unchanged.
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
        // Any version up to 4, including the output of the version 1 step, is raised to
        // CURRENT_SCHEMA_VERSION. The step clears the four per-file proof fields on each task file
        // and replaces connectionChoices and pendingManualAdmissions with empty lists. Example: a
        // version 3 envelope holding two connection choices comes out at version 5 holding none.
        // Version 5 passes through untouched.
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
        connectionChoices = envelope.connectionChoices.map { it.toWire() },
        pendingManualAdmissions = envelope.pendingManualAdmissions.map { it.toWire() },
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
     * Stores enums by name, wraps counters in JsonPrimitive, and writes localOnly as
     * importProcessing "LOCAL_ONLY" or "CLOUD". These are exactly the two values, besides an
     * absent field, that decoding maps back to a boolean.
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
                    // extraWifiRebuildsUsed and spentWifiFileKeys are written only when
                    // policyVersion is set, because decoding rejects either field without a
                    // policy. In the same way, wifiRebuildSkipped is written only when true, since
                    // an absent marker reads back as false.
                    JsonPrimitive(mr20.extraWifiRebuildsUsed)
                } else {
                    null
                },
                spentWifiFileKeys = if (mr20.policyVersion != null) {
                    // toJsonTree turns the key collection into a JSON array. Decoding accepts only
                    // an array whose elements are non-blank JSON strings.
                    gson.toJsonTree(mr20.spentWifiFileKeys)
                } else {
                    null
                },
                hotspotStallRebuildFileKey = mr20.hotspotStallRebuildFileKey?.let { JsonPrimitive(it) },
            )
        },
        importProcessing = if (task.localOnly) "LOCAL_ONLY" else "CLOUD",
        localDeletionConfirmation = task.localDeletionConfirmation,
    )

    /**
     * The four proof fields are written only when non-null, and an absent field decodes back to
     * null. bleShortReadRecovery and acceptedLoss are serialized reflectively by Gson as nested
     * objects of their own classes.
     */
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

    /**
     * Copies the fields one for one. Decoding requires every field except recordingEpochMs.
     */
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

    /**
     * Mirrors the stored JSON shape. Every field is nullable because absent JSON fields stay null,
     * and the Kotlin defaults only matter when the codec builds an instance itself.
     */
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

    /**
     * The two booleans are JsonElement so that decoding can require real JSON booleans through
     * strictBoolean. A value of any other JSON kind then rejects the whole choice.
     */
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

    /**
     * Holds the pause record of a connection choice. On decode, requestId and acceptedAtMs are
     * required, and each key list must stay within 5000 entries, be free of duplicates and belong
     * to the choice's scope.
     */
    private data class ConnectionPauseWire(
        val requestId: String?,
        val acceptedAtMs: Long?,
        val retainedTaskId: String?,
        val retainedStartedFileKeys: List<String>?,
        val deferredFileKeys: List<String>? = null
    )

    /**
     * Keeps most scalars as JsonElement so that each one can be checked by JSON kind. Booleans and
     * required strings go through strictBoolean and strictString, and optional strings through
     * optionalString.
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

    /**
     * Both fields must be JSON strings, or the whole journal that contains the claim is dropped as
     * invalid.
     */
    private data class CloudClaimWire(
        val fileKey: JsonElement?,
        val objectKeyHash: JsonElement?,
    )

    /**
     * Holds the receipt of the last accepted manual import. requestId, sessionId and fingerprint
     * must be JSON strings, and transferTaskId may be absent, JSON null or a string.
     */
    private data class AcceptedManualWire(
        val requestId: JsonElement?,
        val sessionId: JsonElement?,
        val fingerprint: JsonElement?,
        val selectedCount: Int?,
        val acceptedAtMs: Long?,
        val transferTaskId: JsonElement?,
    )

    // Recovery counters are kept as raw JSON elements and read by the codec.
    private data class Mr20RecoveryWire(
        val wifiRebuildsUsed: JsonElement?,
        val bleFallbacksUsed: JsonElement?,
        val wifiRebuildSkipped: JsonElement? = null,
        val policyVersion: JsonElement? = null,
        val extraWifiRebuildsUsed: JsonElement? = null,
        val spentWifiFileKeys: JsonElement? = null,
        val hotspotStallRebuildFileKey: JsonElement? = null
    )

    /**
     * Has the same fields as ImportTaskPendingReview. Decoding rejects a blank fileKey, deviceMac,
     * recordingId or name, while dir only has to be present.
     */
    private data class PendingReviewWire(
        val fileKey: String?,
        val deviceMac: String?,
        val dir: String?,
        val recordingId: String?,
        val name: String?,
        val recordingEpochMs: Long?,
        val durationSec: Int?,
        val markedAtMs: Long?
    )

    /**
     * Each decoded recovery must name a device by exact enum name, carry a file that parses, and
     * pass the recovery's own validity and duplicate-id checks.
     */
    private data class RecoveryWire(
        val deviceType: String?,
        val deviceMac: String?,
        val sourceTaskId: String?,
        val sourceAttemptId: Int?,
        val file: FileWire?,
        val markedAtMs: Long?
    )

    /**
     * Carries both the active task and the lastDeferredBatch snapshot. Its schemaVersion must
     * equal the envelope's when decoded.
     */
    private data class TaskWire(
        val schemaVersion: Int?,
        val taskId: String?,
        val attemptId: Int?,
        val deviceType: String?,
        val deviceMac: String?,
        val origin: String?,
        val createdAtMs: Long?,
        val updatedAtMs: Long?,
        val completedAtMs: Long?,
        val files: List<FileWire>?,
        val currentIndex: Int?,
        val phase: String?,
        val preReconcilePhase: String?,
        val interruptionReason: String? = null,
        val automaticRecoveryAttempts: JsonElement? = null,
        val mr20WifiRecovery: Mr20RecoveryWire? = null,
        val importProcessing: String? = null,
        val localDeletionConfirmation: String? = null
    )

    /**
     * Bad carries a reason that the envelope decoder prefixes with the entry's list index.
     */
    private sealed interface ReviewParse {
        data class Ok(val value: ImportTaskPendingReview) : ReviewParse
        data class Bad(val reason: String) : ReviewParse
    }

    private sealed interface TaskParse {
        data class Ok(val value: ImportTask) : TaskParse
        data class Bad(val reason: String) : TaskParse
    }

    private interface FileParse {
        data class Ok(val value: ImportTaskFile) : FileParse
        data class Bad(val reason: String) : FileParse
    }

    /**
     * bleShortReadRecovery and acceptedLoss are typed objects parsed directly by Gson, while the
     * four proof flags stay JsonElement so that a non-boolean or non-string value can be rejected.
     */
    private data class FileWire(
        val dir: String?,
        val recordingId: String?,
        val name: String?,
        val recordingEpochMs: Long?,
        val durationSec: Int?,
        val catalogSizeBytes: Long?,
        val authoritativeSizeBytes: Long?,
        val localAudioPath: String?,
        val state: String?,
        val bleShortReadRecovery: Mr20BleShortReadRecovery? = null,
        val acceptedLoss: Mr20PlayableLossAcceptance? = null,
        val hasEverStarted: JsonElement? = null,
        val manualSelectionId: JsonElement? = null,
        val manualSelectionAccepted: JsonElement? = null,
        val requiresOriginalResume: JsonElement? = null,
        val progressSizeBytes: Long? = null
    )

    // Validates every section of a stored envelope; the first problem found turns the whole load corrupt.
    private fun EnvelopeWire.toDomain(): ImportTaskLoadOutcome {
        /**
         * Reads the version from the migrated wire, so it is always the current version once
         * decode has run migrate.
         */
        val version = schemaVersion ?: return ImportTaskLoadOutcome.Corrupt("missing schemaVersion")
        /**
         * The envelope epoch is passed to every connection choice and journal, and any entry
         * stamped with a different epoch is rejected.
         */
        val epoch = accountEpoch ?: return ImportTaskLoadOutcome.Corrupt("missing accountEpoch")
        /**
         * A missing task means there is no active task. A Bad task aborts the whole load with the
         * task's own reason.
         */
        val taskValue = when (val parsed = task?.toDomain(version)) {
            null -> null
            is TaskParse.Ok -> parsed.value
            is TaskParse.Bad -> return ImportTaskLoadOutcome.Corrupt(parsed.reason)
        }
        /**
         * Allows at most 256 choices. The count is checked before any entry is decoded.
         */
        val choices = mutableListOf<DeviceImportConnectionChoice>()
        val choiceWires = connectionChoices ?: emptyList()
        if (choiceWires.size > 256) {
            return ImportTaskLoadOutcome.Corrupt("too many connection choices")
        }
        /**
         * Each choice must decode under the envelope epoch and have a scope not already taken.
         * Example: a second choice with a scope equal to the first gives "duplicate connection
         * choice".
         */
        choiceWires.forEachIndexed { index, wire ->
            val choice = wire.toDomain(epoch)
                ?: return ImportTaskLoadOutcome.Corrupt("connectionChoices[$index]: invalid connection choice")
            if (choices.any { it.scope == choice.scope }) {
                return ImportTaskLoadOutcome.Corrupt("duplicate connection choice")
            }
            choices += choice
        }

        /**
         * Handles journals the same way as choices: at most 256, unique by scope, each decoded
         * with the migrated version so that any embedded previousTask must match it.
         */
        val manualJournals = mutableListOf<DeviceManualImportJournal>()
        val admissionWires = pendingManualAdmissions ?: emptyList()
        if (admissionWires.size > 256) {
            return ImportTaskLoadOutcome.Corrupt("too many pending admissions")
        }
        admissionWires.forEachIndexed { index, wire ->
            val journal = wire.toDomain(epoch, version)
                ?: return ImportTaskLoadOutcome.Corrupt("pendingManualAdmissions[$index]: invalid admission")
            if (manualJournals.any { it.scope == journal.scope }) {
                return ImportTaskLoadOutcome.Corrupt("duplicate pending admission")
            }
            manualJournals += journal
        }

        /**
         * Reviews have no count limit and no duplicate check. A Bad entry aborts with its index,
         * for example "pendingReview[2]: missing name".
         */
        val reviews = mutableListOf<ImportTaskPendingReview>()
        (pendingReview ?: emptyList()).forEachIndexed { index, wire ->
            when (val parsed = wire.toDomain()) {
                is ReviewParse.Ok -> reviews += parsed.value
                is ReviewParse.Bad -> return ImportTaskLoadOutcome.Corrupt("pendingReview[$index]: ${parsed.reason}")
            }
        }
        /**
         * Allows up to 10000 recovery entries. The file's own failure reason is not passed on; any
         * failure reads as "invalid pending recovery file".
         */
        val recoveries = mutableListOf<ImportFileRecovery>()
        val recoveryWires = pendingFileRecoveries ?: emptyList()
        if (recoveryWires.size > 10000) {
            return ImportTaskLoadOutcome.Corrupt("too many pending file recoveries")
        }
        recoveryWires.forEach { wire ->
            if (wire == null) return ImportTaskLoadOutcome.Corrupt("null pending file recovery")
            val file = wire.file?.toDomain() as? FileParse.Ok
                ?: return ImportTaskLoadOutcome.Corrupt("invalid pending recovery file")
            // Every field is required, and deviceType is matched against the DeviceType names
            // exactly, so a lowercase name is rejected.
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
            // The recovery must pass its own valid check, and its id must not repeat one already
            // accepted. The repeat check scans the accepted list linearly.
            if (!recovery.valid || recoveries.any { it.id == recovery.id }) {
                return ImportTaskLoadOutcome.Corrupt("invalid/duplicate file recovery")
            }
            recoveries += recovery
        }
        /**
         * The snapshot is decoded like a task at the envelope version and must be an MR20 task in
         * phase PARTIAL_DONE. Any other device or phase makes the load Corrupt.
         */
        val lastDeferred = lastDeferredBatch?.let { wire ->
            val parsed = wire.toDomain(version) as? TaskParse.Ok
                ?: return ImportTaskLoadOutcome.Corrupt("invalid deferred batch snapshot")
            if (parsed.value.deviceType != DeviceType.MR20 ||
                parsed.value.phase != ImportTaskPhase.PARTIAL_DONE
            ) {
                return ImportTaskLoadOutcome.Corrupt("invalid deferred batch phase")
            }
            parsed.value
        }
        /**
         * Reached only after every section has passed, so a Valid outcome never holds a partial
         * envelope.
         */
        return ImportTaskLoadOutcome.Valid(
            ImportTaskEnvelope(
                schemaVersion = version,
                accountEpoch = epoch,
                task = taskValue,
                pendingReview = reviews,
                connectionChoices = choices,
                pendingManualAdmissions = manualJournals,
                pendingFileRecoveries = recoveries,
                lastDeferredBatch = lastDeferred,
            ),
        )
    }

    /**
     * Turns a task wire record into an ImportTask, checking its fields,
     * its MR20 Wi-Fi recovery block and its file list.
     */
    private fun TaskWire.toDomain(envelopeVersion: Int): TaskParse {
        val wire = this
        // The task's version must be present and equal the envelope version it was passed. For the
        // lastDeferredBatch and journal previousTask this is the migrated envelope version.
        val schemaVersion = wire.schemaVersion
            ?: return TaskParse.Bad("task.missing schemaVersion")
        if (schemaVersion != envelopeVersion) {
            return TaskParse.Bad("task schemaVersion $schemaVersion != envelope $envelopeVersion")
        }
        // A blank taskId is treated the same as a missing one.
        val taskId = wire.taskId?.takeUnless { it.isBlank() }
            ?: return TaskParse.Bad("task.missing taskId")
        val attemptId = wire.attemptId
            ?: return TaskParse.Bad("task.missing attemptId")
        // Matching is by exact, case-sensitive enum name, and the raw text is echoed in the
        // reason, for example "task.bad deviceType=mr20".
        val deviceType = wire.deviceType
            ?.takeIf { it.isNotBlank() }
            ?.let { raw -> DeviceType.values().firstOrNull { it.name == raw } }
            ?: return TaskParse.Bad("task.bad deviceType=${wire.deviceType}")
        // Only device types whose isRecordingDevice is true may own a task.
        if (!deviceType.isRecordingDevice) {
            return TaskParse.Bad("task.unsupported deviceType=$deviceType")
        }
        val deviceMac = wire.deviceMac?.takeUnless { it.isBlank() }
            ?: return TaskParse.Bad("task.missing deviceMac")
        // An unknown or blank origin name is rejected rather than defaulted.
        val origin = wire.origin
            ?.takeIf { it.isNotBlank() }
            ?.let { raw -> SyncStartOrigin.values().firstOrNull { it.name == raw } }
            ?: return TaskParse.Bad("task.bad origin=${wire.origin}")
        val createdAtMs = wire.createdAtMs
            ?: return TaskParse.Bad("task.missing createdAtMs")
        val updatedAtMs = wire.updatedAtMs
            ?: return TaskParse.Bad("task.missing updatedAtMs")
        // phase is required, while preReconcilePhase is optional. If preReconcilePhase is present,
        // even as an empty string, it must name a real phase or the task is Bad.
        val phase = wire.phase
            ?.takeIf { it.isNotBlank() }
            ?.let { raw -> ImportTaskPhase.values().firstOrNull { it.name == raw } }
            ?: return TaskParse.Bad("task.bad phase=${wire.phase}")
        val preReconcilePhase = wire.preReconcilePhase?.let { raw ->
            raw.takeIf { it.isNotBlank() }
                ?.let { value -> ImportTaskPhase.values().firstOrNull { it.name == value } }
                ?: return TaskParse.Bad("task.bad preReconcilePhase=$raw")
        }
        val currentIndex = wire.currentIndex
            ?: return TaskParse.Bad("task.missing currentIndex")
        val files = buildList {
            val rawFiles = wire.files ?: emptyList()
            if (rawFiles.isEmpty()) {
                return TaskParse.Bad("task.files empty")
            }
            // The first bad file stops the parse, and its reason is prefixed with its index, for
            // example "task.files[0]: missing name".
            rawFiles.forEachIndexed { i, fileWire ->
                when (val parsed = fileWire.toDomain()) {
                    is FileParse.Ok -> add(parsed.value)
                    is FileParse.Bad -> return TaskParse.Bad("task.files[$i]: ${parsed.reason}")
                }
            }
        }
        // Only an MR20 task may carry a loss record other than version 2.
        if (deviceType != DeviceType.MR20) {
            // Example: on a non-MR20 task, a file whose acceptedLoss version is 1 makes the task
            // Bad. A file with version 2 or with no loss at all passes.
            if (files.any { file -> file.acceptedLoss?.version?.let { it != 2 } == true }) {
                return TaskParse.Bad("playable loss on non MR20 task")
            }
        }
        // An absent block leaves mr20WifiRecovery null. When the block is present, each of its
        // parts is validated in turn, and the first failure makes the task Bad.
        val mr20WifiRecovery = wire.mr20WifiRecovery
            ?.let { wireMr20Recovery ->
                if (deviceType != DeviceType.MR20) {
                    // A recovery budget on any device other than MR20 is rejected outright.
                    return TaskParse.Bad("recovery budget on non MR20 task")
                }
                // Both base counters go through counter, so each must be the JSON number 0 or 1.
                val wifiRebuildsUsed = counter(wireMr20Recovery.wifiRebuildsUsed)
                    ?: return TaskParse.Bad("invalid recovery wifi budget")
                val bleFallbacksUsed = counter(wireMr20Recovery.bleFallbacksUsed)
                    ?: return TaskParse.Bad("invalid recovery BLE budget")
                // An absent marker means false. A present marker must be a JSON boolean, so the
                // string "true" is rejected.
                val wifiRebuildSkipped = when (val skipped = wireMr20Recovery.wifiRebuildSkipped) {
                    null -> false
                    else -> {
                        if (!skipped.isJsonPrimitive || !skipped.asJsonPrimitive.isBoolean) {
                            return TaskParse.Bad("invalid recovery skip marker")
                        }
                        skipped.asBoolean
                    }
                }
                val policyVersion = when (val wireVersion = wireMr20Recovery.policyVersion) {
                    null -> null
                    else -> {
                        // The number's text must be exactly "2", "3" or "4". A stored 2.0 keeps
                        // the text "2.0" and is rejected.
                        val versionOk = wireVersion.isJsonPrimitive &&
                            wireVersion.asJsonPrimitive.isNumber &&
                            wireVersion.asString in setOf("2", "3", "4")
                        if (!versionOk) {
                            return TaskParse.Bad("invalid recovery policy version")
                        }
                        wireVersion.asInt
                    }
                }
                val policyThreeOrFour = policyVersion == 3 || policyVersion == 4
                // Under policy 3 or 4, for example, wifiRebuildsUsed 1 with bleFallbacksUsed 0 is
                // illegal, while 0 and 1 is legal. Without a policy, and under policy 2, the rule
                // is Mr20WifiRecoveryBudget.valid.
                val budgetLegal = if (policyThreeOrFour) {
                    // Policy 3/4 ledgers cannot be skipped and may not count
                    // more Wi-Fi rebuilds than BLE fallbacks.
                    !wifiRebuildSkipped && wifiRebuildsUsed <= bleFallbacksUsed
                } else {
                    Mr20WifiRecoveryBudget.valid(wifiRebuildsUsed, bleFallbacksUsed, wifiRebuildSkipped)
                }
                if (!budgetLegal) {
                    return TaskParse.Bad("invalid recovery budget")
                }
                // Absent means null. A present value must be a JSON string under policy 3 or 4,
                // and it must equal some file's key(deviceMac).
                val hotspotStallRebuildFileKey = when (val rawKey = wireMr20Recovery.hotspotStallRebuildFileKey) {
                    null -> null
                    else -> {
                        // Policy 3/4 only; the key must name one of the task's files.
                        val keyOk = policyThreeOrFour &&
                            rawKey.isJsonPrimitive &&
                            rawKey.asJsonPrimitive.isString
                        if (
                            !keyOk ||
                            !files.any { it.key(deviceMac) == rawKey.asString }
                        ) {
                            return TaskParse.Bad("invalid hotspot stall rebuild file")
                        }
                        rawKey.asString
                    }
                }
                // With a policy set, extraWifiRebuildsUsed and spentWifiFileKeys are both required
                // and must agree with the base counters. Without a policy, both must be absent.
                if (policyVersion != null) {
                    val extraWifiRebuildsUsed = wireMr20Recovery.extraWifiRebuildsUsed
                    // Under policy 4, the regex allows up to four digits with no leading zero, and
                    // the count must also be below 5000. Example: "4999" passes, while "5000" and
                    // "007" fail. Under policies 2 and 3 the count goes through counter, so it
                    // must be 0 or 1.
                    val extraBudgetRaw = if (policyVersion == 4) {
                        // Policy 4 accepts only a plain decimal count below 5000.
                        extraWifiRebuildsUsed
                            ?.takeIf {
                                it.isJsonPrimitive &&
                                    it.asJsonPrimitive.isNumber &&
                                    Regex("0|[1-9][0-9]{0,3}").matches(it.asString)
                            }
                            ?.asInt
                            ?.takeIf { it in 0 until 5000 }
                    } else {
                        counter(extraWifiRebuildsUsed)
                    }
                    val extraWifiRebuildsUsedValue = extraBudgetRaw
                        ?: return TaskParse.Bad("invalid extra recovery budget")
                    // The keys must form a JSON array of non-blank JSON strings. An absent field
                    // or a non-array fails with "invalid spent recovery files".
                    val spentWifiFileKeys = wireMr20Recovery.spentWifiFileKeys
                        ?.takeIf(JsonElement::isJsonArray)
                        ?.asJsonArray
                        ?.map { element ->
                            if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) {
                                return TaskParse.Bad("invalid spent recovery file key")
                            }
                            element.asString.takeIf { it.isNotBlank() }
                                ?: return TaskParse.Bad("invalid spent recovery file key")
                        }
                        ?.let { keys ->
                            val extraAccountingClean = if (policyVersion == 4) {
                                // Allowed with zero Wi-Fi rebuilds only when no
                                // extra rebuilds were spent.
                                (wifiRebuildsUsed != 0 ||
                                    extraWifiRebuildsUsedValue == 0) &&
                                    keys.size <= minOf(files.size, 5000)
                            } else {
                                // Under policies 2 and 3, extra rebuilds may not exceed the base
                                // Wi-Fi rebuilds. Example: extra 1 with wifi 0 is inconsistent.
                                extraWifiRebuildsUsedValue <= wifiRebuildsUsed
                            }
                            if (!extraAccountingClean) {
                                return TaskParse.Bad("inconsistent recovery files")
                            }
                            keys
                        }
                        ?: return TaskParse.Bad("invalid spent recovery files")
                    // Requires exactly extraWifiRebuildsUsed plus wifiRebuildsUsed keys, all
                    // distinct, each naming a file of this task. Example: wifi 1 and extra 2 need
                    // three distinct task file keys.
                    if (
                        spentWifiFileKeys.size !=
                        extraWifiRebuildsUsedValue + wifiRebuildsUsed ||
                        spentWifiFileKeys.distinct() != spentWifiFileKeys ||
                        spentWifiFileKeys.any { key ->
                            files.none { it.key(deviceMac) == key }
                        }
                    ) {
                        return TaskParse.Bad("inconsistent recovery files")
                    }
                    Mr20WifiRecoveryBudget(
                        wifiRebuildsUsed = wifiRebuildsUsed,
                        bleFallbacksUsed = bleFallbacksUsed,
                        wifiRebuildSkipped = wifiRebuildSkipped,
                        policyVersion = policyVersion,
                        extraWifiRebuildsUsed = extraWifiRebuildsUsedValue,
                        spentWifiFileKeys = spentWifiFileKeys,
                        hotspotStallRebuildFileKey = hotspotStallRebuildFileKey,
                    )
                } else {
                    // A hotspot key without a policy has already failed above, because
                    // policyThreeOrFour is false. This check covers the other two extension
                    // fields.
                    if (
                        wireMr20Recovery.extraWifiRebuildsUsed != null ||
                        wireMr20Recovery.spentWifiFileKeys != null
                    ) {
                        return TaskParse.Bad("recovery extensions without policy")
                    }
                    Mr20WifiRecoveryBudget(
                        wifiRebuildsUsed = wifiRebuildsUsed,
                        bleFallbacksUsed = bleFallbacksUsed,
                        wifiRebuildSkipped = wifiRebuildSkipped,
                    )
                }
            }
        // completedAtMs is optional and is taken as stored, without checks.
        val completedAtMs = wire.completedAtMs
        // An unknown interruption reason name becomes null without error, unlike phase or origin.
        val interruptionReason = wire.interruptionReason
            ?.takeIf { it.isNotBlank() }
            ?.let { raw -> ImportTaskInterruptionReason.values().firstOrNull { it.name == raw } }
        // An absent field or JSON null gives 0. A number whose text is plain digits is capped at
        // 3, and anything else gives 3. Example: 1 gives 1, 7 gives 3, -1 gives 3, the string "2"
        // gives 3, and a value too large for Int gives 3.
        val automaticRecoveryAttempts = wire.automaticRecoveryAttempts
            ?.takeUnless(JsonElement::isJsonNull)
            ?.let { element ->
                val primitive = element.takeIf {
                    it.isJsonPrimitive && it.asJsonPrimitive.isNumber
                }
                primitive?.asString
                    ?.takeIf { value -> value.matches(Regex("[0-9]+")) }
                    ?.toIntOrNull()
                    ?.coerceAtMost(3)
                    ?: 3
            }
            ?: 0
        // A blank confirmation string is treated as absent.
        val localDeletionConfirmation = wire.localDeletionConfirmation?.takeUnless { it.isBlank() }
        // An absent value or "CLOUD" means the task is not local-only. Any other text makes the
        // task Bad.
        val localOnly = when (wire.importProcessing) {
            null, "CLOUD" -> false
            "LOCAL_ONLY" -> true
            else -> return TaskParse.Bad("task.bad importProcessing=${wire.importProcessing}")
        }
        return TaskParse.Ok(
            ImportTask(
                schemaVersion = schemaVersion,
                taskId = taskId,
                attemptId = attemptId,
                deviceType = deviceType,
                deviceMac = deviceMac,
                origin = origin,
                createdAtMs = createdAtMs,
                updatedAtMs = updatedAtMs,
                completedAtMs = completedAtMs,
                files = files,
                currentIndex = currentIndex,
                phase = phase,
                preReconcilePhase = preReconcilePhase,
                interruptionReason = interruptionReason,
                automaticRecoveryAttempts = automaticRecoveryAttempts,
                mr20WifiRecovery = mr20WifiRecovery,
                localOnly = localOnly,
                localDeletionConfirmation = localDeletionConfirmation,
            ),
        )
    }

    // Reads a 0/1 counter; anything else (non-number, other values) is treated as absent.
    private fun counter(element: JsonElement?): Int? =
        element
            ?.takeIf {
                // Example: 0 and 1 are accepted, while 2, 1.0, true and the string "1" all give
                // null. Callers turn that null into a Bad result.
                it.isJsonPrimitive && it.asJsonPrimitive.isNumber && it.asString in setOf("0", "1")
            }
            ?.asInt

    /**
     * Checks the required fields first, then the typed proof flags, then the cross-field rules.
     * The first failure is returned as Bad with a short reason.
     */
    private fun FileWire.toDomain(): FileParse {
        // dir may be empty but must be present, while name and recordingId must also be non-blank.
        val fileDir = dir ?: return FileParse.Bad("missing dir")
        val fileName = name?.takeIf { it.isNotBlank() } ?: return FileParse.Bad("missing name")
        val fileRecordingId = recordingId?.takeIf { it.isNotBlank() }
            ?: return FileParse.Bad("missing recordingId")
        val fileDurationSec = durationSec ?: return FileParse.Bad("missing durationSec")
        // The state must be an exact ImportFileState name. A blank or unknown name is rejected.
        val fileState = enumOrNull<ImportFileState>(state) ?: return FileParse.Bad("bad state=$state")

        // A present manual selection id must be a JSON string of 1 to 160 characters that is not
        // blank.
        val manualId = manualSelectionId?.let { element ->
            if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) {
                return FileParse.Bad("manual selection must be a string")
            }
            element.asString.takeIf { it.isNotBlank() && it.length <= 160 }
                ?: return FileParse.Bad("bad manual selection identity")
        }
        // Each of these three flags must be a JSON boolean when present, and absent stays null.
        val everStarted = hasEverStarted?.let { element ->
            if (!element.isJsonPrimitive || !element.asJsonPrimitive.isBoolean) {
                return FileParse.Bad("start proof must be a boolean")
            }
            element.asBoolean
        }
        val manualAccepted = manualSelectionAccepted?.let { element ->
            if (!element.isJsonPrimitive || !element.asJsonPrimitive.isBoolean) {
                return FileParse.Bad("manual admission proof must be a boolean")
            }
            element.asBoolean
        }
        val originalResume = requiresOriginalResume?.let { element ->
            if (!element.isJsonPrimitive || !element.asJsonPrimitive.isBoolean) {
                return FileParse.Bad("original-task hold must be a boolean")
            }
            element.asBoolean
        }

        // An accepted manual selection needs the selection id that identifies its request.
        if (manualAccepted == true && manualId == null) {
            return FileParse.Bad("manual admission without request identity")
        }
        // A file proven never started must still be a plain waiting file with no transfer facts.
        if (everStarted == false && (
                fileState != ImportFileState.WAITING ||
                    authoritativeSizeBytes != null ||
                    localAudioPath != null ||
                    bleShortReadRecovery != null ||
                    acceptedLoss != null
                )
        ) {
            return FileParse.Bad("unstarted proof conflicts with transfer facts")
        }

        // The loss must be valid and declare the same byte count as authoritativeSizeBytes. It
        // must also either complete at the end marker or have a source duration within the file's
        // duration. Example: durationSec 60 allows up to 60000 ms, and using 1000L keeps the
        // product in Long. runCatching treats an exception from these properties as invalid.
        acceptedLoss?.let { loss ->
            val valid = runCatching {
                loss.valid &&
                    loss.declaredBytes == authoritativeSizeBytes &&
                    (
                        loss.isEndMarkerCompletion ||
                            (fileDurationSec > 0 && loss.sourceDurationMilliseconds <= fileDurationSec * 1000L)
                        )
            }.getOrDefault(false)
            if (!valid) return FileParse.Bad("bad accepted playable loss")
        }
        // A recovery whose valid check throws is treated the same as one that reports false.
        bleShortReadRecovery?.let { recovery ->
            if (!runCatching { recovery.valid }.getOrDefault(false)) {
                return FileParse.Bad("bad BLE short-read recovery")
            }
        }

        // Negative or missing progress size falls back to the catalog size.
        val progress = progressSizeBytes?.takeIf { it >= 0L } ?: catalogSizeBytes

        // The arguments are positional, so their order must match ImportTaskFile's constructor.
        // Several neighbours share a type, such as catalogSizeBytes and authoritativeSizeBytes.
        return FileParse.Ok(
            ImportTaskFile(
                fileDir,
                fileRecordingId,
                fileName,
                recordingEpochMs,
                fileDurationSec,
                catalogSizeBytes,
                authoritativeSizeBytes,
                localAudioPath,
                fileState,
                bleShortReadRecovery,
                acceptedLoss,
                everStarted,
                manualId,
                manualAccepted,
                originalResume,
                progress,
            )
        )
    }

    /**
     * Every field except recordingEpochMs is required, and fileKey, deviceMac, recordingId and
     * name must also be non-blank.
     */
    private fun PendingReviewWire.toDomain(): ReviewParse {
        val reviewFileKey = fileKey?.takeIf { it.isNotBlank() } ?: return ReviewParse.Bad("missing fileKey")
        val reviewDeviceMac = deviceMac?.takeIf { it.isNotBlank() } ?: return ReviewParse.Bad("missing deviceMac")
        val reviewDir = dir ?: return ReviewParse.Bad("missing dir")
        val reviewRecordingId = recordingId?.takeIf { it.isNotBlank() }
            ?: return ReviewParse.Bad("missing recordingId")
        val reviewName = name?.takeIf { it.isNotBlank() } ?: return ReviewParse.Bad("missing name")
        val reviewDurationSec = durationSec ?: return ReviewParse.Bad("missing durationSec")
        val reviewMarkedAtMs = markedAtMs ?: return ReviewParse.Bad("missing markedAtMs")
        // Arguments are positional, in the order of ImportTaskPendingReview's constructor.
        return ReviewParse.Ok(
            ImportTaskPendingReview(
                reviewFileKey,
                reviewDeviceMac,
                reviewDir,
                reviewRecordingId,
                reviewName,
                recordingEpochMs,
                reviewDurationSec,
                reviewMarkedAtMs,
            )
        )
    }

    /**
     * A null or blank name gives null, and otherwise the name must match an enum constant exactly.
     */
    private inline fun <reified T : Enum<T>> enumOrNull(name: String?): T? =
        if (name.isNullOrBlank()) null else enumValues<T>().firstOrNull { it.name == name }

    /**
     * Writes the scope's epoch, device name and normalized MAC, and converts sets to lists.
     * Decoding checks that those lists contain no duplicates.
     */
    private fun DeviceImportConnectionChoice.toWire(): ConnectionChoiceWire =
        ConnectionChoiceWire(
            scope.accountEpoch,
            scope.deviceType.name,
            scope.normalizedMac,
            sessionId,
            JsonPrimitive(endConfirmed),
            pause?.let { pause ->
                ConnectionPauseWire(
                    pause.requestId,
                    pause.acceptedAtMs,
                    pause.retainedTaskId,
                    pause.retainedStartedFileKeys.toList(),
                    pause.deferredFileKeys?.toList(),
                )
            },
            JsonPrimitive(queueVerified),
            provenNewFileKeys.toList(),
            lastAccepted?.let { accepted ->
                AcceptedManualWire(
                    JsonPrimitive(accepted.requestId),
                    JsonPrimitive(accepted.sessionId),
                    JsonPrimitive(accepted.fingerprint),
                    accepted.selectedCount,
                    accepted.acceptedAtMs,
                    accepted.transferTaskId?.let { taskId -> JsonPrimitive(taskId) },
                )
            },
        )

    /**
     * Rebuilds the connection choice for the given account epoch, or returns null
     * when any field of the wire form is missing or fails validation.
     */
    private fun ConnectionChoiceWire.toDomain(epoch: Long): DeviceImportConnectionChoice? {
        // A missing epoch, or one that differs from the envelope's, drops the choice.
        val wireEpoch = accountEpoch ?: return null
        if (wireEpoch != epoch) return null
        // The device type must be an exact enum name and a recording device.
        val deviceType = deviceType
            ?.takeIf { it.isNotBlank() }
            ?.let { wire -> DeviceType.entries.firstOrNull { it.name == wire } }
            ?.takeIf(DeviceType::isRecordingDevice)
            ?: return null
        // Requires six colon-separated hex pairs in either case. Example: "0a:1B:2c:3D:4e:5F"
        // matches, but a dash-separated MAC does not.
        val mac = deviceMac?.takeIf { it.matches(Regex("[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){5}")) }
            ?: return null
        // The scope factory may itself refuse the pair, and that refusal also rejects the choice.
        val scope = DeviceImportPresentationScope.of(epoch, DeviceRef(mac, deviceType))
            ?: return null
        // The session id must be non-blank and at most 160 characters. The receipt check below
        // compares against it.
        val session = sessionId?.takeIf { it.isNotBlank() && it.length <= 160 } ?: return null
        val end = endConfirmed.strictBoolean() ?: return null
        val queue = queueVerified.strictBoolean() ?: return null
        // Allows up to 5000 keys, with no duplicates, and each key must belong to this scope
        // according to DeviceImportConnectionPolicy. The keys are stored as a set.
        val exactKeys = provenNewFileKeys?.takeIf { keys ->
            keys.size <= 5000 &&
                keys.toSet().size == keys.size &&
                keys.all { key -> DeviceImportConnectionPolicy.belongsToScope(key, scope) }
        }?.toSet() ?: return null
        val pauseValue = pause?.let { wire ->
                val request = wire.requestId?.takeIf { it.isNotBlank() && it.length <= 160 } ?: return null
                val accepted = wire.acceptedAtMs ?: return null
                val retained = wire.retainedStartedFileKeys ?: return null
                if (retained.size > 5000 || retained.toSet().size != retained.size) return null
                if (retained.any { !DeviceImportConnectionPolicy.belongsToScope(it, scope) }) {
                    return null
                }
                // Together these three lines allow retainedTaskId only when absent or 1 to 160
                // non-blank characters. If any retained keys exist, retainedTaskId must be
                // present. Example: keys with no task id gives null.
                val retainedTask = wire.retainedTaskId?.takeUnless { it.isBlank() || it.length > 160 }
                if (retained.isNotEmpty() && retainedTask.isNullOrBlank()) return null
                if (wire.retainedTaskId != null && retainedTask == null) return null
                // Deferred keys are optional. When present they follow the same size, uniqueness
                // and scope rules as the retained keys.
                wire.deferredFileKeys?.let { deferred ->
                    if (deferred.size > 5000 || deferred.toSet().size != deferred.size) return null
                    if (deferred.any { !DeviceImportConnectionPolicy.belongsToScope(it, scope) }) {
                        return null
                    }
                }
                DeviceImportConnectionPause(
                    requestId = request,
                    acceptedAtMs = accepted,
                    retainedTaskId = wire.retainedTaskId,
                    retainedStartedFileKeys = retained.toSet(),
                    deferredFileKeys = wire.deferredFileKeys?.toSet()
                )
            }
        // A missing required receipt field drops the choice. transferTaskId may be absent, JSON
        // null or a string. Example: a numeric transferTaskId fails strictString, reaches the else
        // branch and returns null for the whole choice.
        val receipt = lastAccepted?.let { wire ->
            DeviceManualImportReceipt(
                requestId = wire.requestId.strictString() ?: return null,
                sessionId = wire.sessionId.strictString() ?: return null,
                fingerprint = wire.fingerprint.strictString() ?: return null,
                selectedCount = wire.selectedCount ?: return null,
                acceptedAtMs = wire.acceptedAtMs ?: return null,
                transferTaskId = wire.transferTaskId?.takeUnless { it.isJsonNull }?.strictString()
                    ?: if (wire.transferTaskId?.isJsonNull != false) {
                        null
                    } else {
                        return null
                    }
            )
        }
        // The receipt's session must equal the choice's session. The fingerprint must be exactly
        // 64 lowercase hex characters, selectedCount must be between 1 and 10000, and ids must be
        // 1 to 160 non-blank characters.
        if (
            receipt != null &&
            (
                receipt.requestId.isBlank() ||
                    receipt.requestId.length > 160 ||
                    receipt.sessionId != session ||
                    !receipt.fingerprint.matches(Regex("[0-9a-f]{64}")) ||
                    receipt.selectedCount !in 1..10000 ||
                    receipt.transferTaskId?.let { it.isBlank() || it.length > 160 } == true
                )
        ) {
            return null
        }
        return DeviceImportConnectionChoice(
            scope = scope,
            sessionId = session,
            endConfirmed = end,
            pause = pauseValue,
            queueVerified = queue,
            provenNewFileKeys = exactKeys,
            lastAccepted = receipt
        )
    }

    /**
     * Writes the scope as epoch, device name and MAC. It wraps booleans and strings as
     * JsonPrimitive, and writes optional values only when non-null.
     */
    private fun DeviceManualImportJournal.toWire(): ManualJournalWire = ManualJournalWire(
        accountEpoch = scope.accountEpoch,
        deviceType = scope.deviceType.name,
        deviceMac = scope.normalizedMac,
        requestId = JsonPrimitive(requestId),
        sessionId = JsonPrimitive(sessionId),
        previousSessionId = previousSessionId?.let { JsonPrimitive(it) },
        startsNewSession = JsonPrimitive(startsNewSession),
        queueVerifiedForSession = JsonPrimitive(queueVerifiedForSession),
        createdAtMs = createdAtMs,
        deferAutomaticRemainder = JsonPrimitive(deferAutomaticRemainder),
        transferFiles = transferFiles.map { toWire(it) },
        cloudClaims = cloudClaims.map { claim ->
            CloudClaimWire(JsonPrimitive(claim.fileKey), JsonPrimitive(claim.objectKeyHash))
        },
        retainedTaskId = retainedTaskId?.let { JsonPrimitive(it) },
        retainedStartedFileKeys = retainedStartedFileKeys.toList(),
        transferTaskId = transferTaskId?.let { JsonPrimitive(it) },
        cloudAccepted = JsonPrimitive(cloudAccepted),
        runtimeAccepted = JsonPrimitive(runtimeAccepted),
        connectionEndedDuringPreparation = JsonPrimitive(connectionEndedDuringPreparation),
        previousTask = previousTask?.let { toWire(it) },
        handoverApplied = JsonPrimitive(handoverApplied),
        localOnly = JsonPrimitive(localOnly),
        localDeletionConfirmation = localDeletionConfirmation?.let { JsonPrimitive(it) },
        preparedTaskId = preparedTaskId?.let { JsonPrimitive(it) },
        preparedTaskAttemptId = preparedTaskAttemptId?.let { JsonPrimitive(it) },
        preparedTaskPhase = preparedTaskPhase?.name?.let { JsonPrimitive(it) },
        deferredFileKeys = deferredFileKeys?.toList()
    )

    /**
     * Accepts only JSON string primitives. A number such as 5 gives null here, whereas asString
     * alone would give "5".
     */
    private fun JsonElement?.strictString(): String? = when {
        this == null -> null
        !isJsonPrimitive || !asJsonPrimitive.isString -> null
        else -> asString
    }

    /**
     * Accepts only JSON boolean primitives, so the number 1 and the string "true" both give null.
     */
    private fun JsonElement?.strictBoolean(): Boolean? = when {
        this == null -> null
        !isJsonPrimitive || !asJsonPrimitive.isBoolean -> null
        else -> asBoolean
    }

    /**
     * Decodes a persisted manual import journal; any malformed field, a foreign account epoch
     * or a journal that fails its own validity check yields null.
     */
    private fun ManualJournalWire.toDomain(
        accountEpoch: Long,
        writerVersion: Int,
    ): DeviceManualImportJournal? {
        // A missing epoch, or one that differs from the envelope's, drops the journal.
        if (this.accountEpoch != accountEpoch) return null
        val deviceType = deviceType?.takeIf(String::isNotBlank)
            ?.let { raw -> DeviceType.entries.firstOrNull { it.name == raw } }
            ?.takeIf(DeviceType::isRecordingDevice)
            ?: return null
        // Uses the same MAC format check as connection choices, and the scope factory must accept
        // the device.
        val deviceMac = deviceMac?.takeIf { it.matches(Regex("[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){5}")) }
            ?: return null
        val deviceRef = DeviceRef(deviceMac, deviceType)
        val scope = DeviceImportPresentationScope.of(accountEpoch, deviceRef) ?: return null
        // The list must be present but may be empty, and every file in it must parse. One bad file
        // drops the journal.
        val transferFiles = transferFiles?.map { wire ->
            val decoded = wire.toDomain()
            if (decoded !is FileParse.Ok) return null
            decoded.value
        } ?: return null
        // Claims are required, and each claim's fields must be JSON strings.
        val cloudClaims = cloudClaims?.map { wire ->
            DeviceManualImportCloudClaim(
                fileKey = wire.fileKey.strictString() ?: return null,
                objectKeyHash = wire.objectKeyHash.strictString() ?: return null,
            )
        } ?: return null
        // The previous task is optional. When present, it must parse at the envelope version.
        val previousTask = previousTask?.let { wire ->
            val decoded = wire.toDomain(writerVersion)
            if (decoded !is TaskParse.Ok) return null
            decoded.value
        }
        // Each optional string must be absent, JSON null or a real string. Example: a numeric
        // retainedTaskId rejects the journal instead of being read as null.
        if (listOf(previousSessionId, retainedTaskId, transferTaskId, localDeletionConfirmation)
                .any { it != null && !it.isJsonNull && it.strictString() == null }
        ) return null
        // Duplicate deferred or retained keys reject the journal, and retainedStartedFileKeys is
        // required.
        deferredFileKeys?.let { if (it.size != it.toSet().size) return null }
        val retainedStartedFileKeys = retainedStartedFileKeys
            ?.takeIf { it.size == it.toSet().size }
            ?: return null
        val parkedTaskId = optionalString(preparedTaskId)
        // The attempt id must be a JSON number whose text is a non-negative integer with no
        // leading zero that fits in Int. Example: 3 gives 3, while 3.0, 03 and the string "3" give
        // null.
        val parkedTaskAttemptId = preparedTaskAttemptId
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.toString()
            ?.takeIf { it.matches(Regex("0|[1-9][0-9]*")) }
            ?.toIntOrNull()
        val phaseText = optionalString(preparedTaskPhase)
        val parkedTaskPhase = phaseText
            ?.takeIf(String::isNotBlank)
            ?.let { raw -> ImportTaskPhase.entries.firstOrNull { it.name == raw } }
        // A prepared field that is present and not JSON null but fails to decode rejects the
        // journal instead of silently becoming null.
        if ((preparedTaskId != null && !preparedTaskId.isJsonNull && parkedTaskId == null) ||
            (preparedTaskAttemptId != null && !preparedTaskAttemptId.isJsonNull && parkedTaskAttemptId == null) ||
            (preparedTaskPhase != null && !preparedTaskPhase.isJsonNull && parkedTaskPhase == null)
        ) return null
        // Every required string and boolean must have the right JSON kind, or the journal is
        // dropped. createdAtMs is also required.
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
        // The journal's own isValid check against the epoch is the final gate before it is
        // accepted.
        return journal.takeIf { it.isValid(accountEpoch) }
    }

    /**
     * Absent and JSON null both give null, and other values must be JSON strings.
     */
    private fun optionalString(value: JsonElement?): String? =
        if (value == null || value.isJsonNull) null else value.strictString()

    /** Current schema version. Newer payloads are reported as unsupported. */
    const val CURRENT_SCHEMA_VERSION = 5

    /** Lowest version the codec can migrate forward. Older payloads reject as corrupt. */
    const val MIN_MIGRATABLE_SCHEMA_VERSION = 1
}
