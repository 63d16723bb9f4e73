/*
 * Keeps a persisted journal of recording-pipeline operations (connection, transfer, upload), keyed
 * by stage plus a hash of a caller-supplied source string. Public entry points check account
 * ownership on the caller's thread, then hand the journal call to one single-threaded worker.
 * Because every queued task runs on that worker in submission order, the in-memory flow, trigger
 * and receipt maps are used without locks, and a later submission sees the effects of earlier
 * ones. The journal's mirror callback turns settled operations into user-visible issues for
 * EmasDiagnostics and keeps the returned receipts so diagnosticReceipt can read them later.
 */
package com.bravavio.aiows.android.common.telemetry

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.proxy.TokenManager
import com.bravavio.aiows.android.box.filesync.ImportFileState
import com.bravavio.aiows.android.box.filesync.ImportTask
import com.bravavio.aiows.android.box.filesync.ImportTaskPhase
import com.bravavio.aiows.android.box.filesync.Mr20PlayableLossAcceptance
import com.bravavio.aiows.android.box.filesync.Mr20SessionFile
import com.bravavio.aiows.android.common.log.DiagnosticToken
import com.bravavio.aiows.android.common.log.TransferEvent
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.common.log.TransferResult
import com.bravavio.aiows.android.common.privacy.DiagnosticsConsent
import com.bravavio.aiows.android.common.privacy.EmasDiagnostics
import com.bravavio.aiows.android.common.privacy.ImportFailureEvidence
import com.bravavio.aiows.android.common.privacy.UserVisibleIssue
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Records recording-pipeline operations in a persisted journal. All journal work runs on a
 * single bounded worker thread.
 */
object RecordingPipelineTelemetry {
    /**
     * Preferences key that holds the whole journal as one JSON string; Persistence reads and
     * writes it in full.
     */
    private const val KEY = "recording_pipeline_operations_v1"
    /**
     * Written by init and read on the worker thread in transferCommitted, so the write must be
     * visible across threads.
     */
    @Volatile
    private var applicationContext: Context? = null
    /**
     * Transfer operation key to object id, filled by transferCommitted and read by begin when a
     * transfer starts; insertion order lets the oldest entries be trimmed first.
     */
    private val transferFlows = LinkedHashMap<String, String>()
    /**
     * Transfer operation key to trigger provenance ("recovery" or a lowercased task origin); for
     * TRANSFER, begin prefers this over its own trigger argument.
     */
    private val transferTriggers = LinkedHashMap<String, String>()
    /**
     * Operation id to the diagnostics receipt returned when the mirror callback reported it;
     * capped at 64 entries, oldest first.
     */
    private val mirrorReceipts = LinkedHashMap<String, Future<Boolean>>()
    /**
     * Exactly one thread with a queue of 256 tasks; AbortPolicy makes execute/submit throw once
     * the queue is full rather than block the caller. The daemon thread does not keep the process
     * alive.
     */
    private val worker = ThreadPoolExecutor(
        1, 1, 30L, TimeUnit.SECONDS, ArrayBlockingQueue(256),
        { runnable -> Thread(runnable, "HeraPipeline").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy()
    )
    /**
     * Built on first use, which is always inside a worker task, so the journal and its callbacks
     * only run on the worker thread.
     */
    private val journal by lazy {
        RecordingPipeline(
            persistence = object : RecordingPipeline.Persistence {
                // An absent entry reads as the empty string, which the journal treats as having no
                // stored operations.
                override fun read(): String = SharedPreferencesUtil.getString(KEY, "")
                // Writes synchronously and returns whether the write succeeded, so the journal can
                // report persistence failures to callers such as clear.
                override fun write(json: String): Boolean = SharedPreferencesUtil.putStringSync(KEY, json)
            },
            currentOwner = TelemetryReporter::owner,
            statisticsEnabled = TelemetryReporter::statisticsAllowed,
            enqueue = TelemetryReporter::enqueueConfirmed,
            mirror = { operation, reason, evidence ->
                val issue = UserVisibleIssue(
                    stage = when (operation.stage) {
                        // The pipeline's TRANSFER stage is reported as an IMPORT issue; the other
                        // stages map by name.
                        PipelineStage.CONNECTION -> UserVisibleIssue.Stage.CONNECTION
                        PipelineStage.TRANSFER -> UserVisibleIssue.Stage.IMPORT
                        PipelineStage.UPLOAD -> UserVisibleIssue.Stage.UPLOAD
                    },
                    reason = when (reason) {
                        // Reasons not listed here, such as DEVICE_DISCONNECTED or USER_CANCELLED,
                        // fall through to UNKNOWN.
                        PipelineReason.NETWORK_LOST,
                        PipelineReason.NETWORK_UNAVAILABLE -> UserVisibleIssue.Reason.NETWORK
                        PipelineReason.TRANSFER_TIMEOUT,
                        PipelineReason.CONNECTION_TIMEOUT,
                        PipelineReason.UPLOAD_TIMEOUT -> UserVisibleIssue.Reason.TIMEOUT
                        PipelineReason.SOCKET_STALLED -> UserVisibleIssue.Reason.SOCKET_STALLED
                        PipelineReason.SHORT_READ -> UserVisibleIssue.Reason.SHORT_READ
                        PipelineReason.FILE_OPEN_REJECTED -> UserVisibleIssue.Reason.DEVICE_REJECTED
                        PipelineReason.LOCAL_WRITE_FAILED -> UserVisibleIssue.Reason.WRITE_FAILED
                        PipelineReason.DEVICE_KEY_REJECTED -> UserVisibleIssue.Reason.VERIFICATION
                        PipelineReason.SERVER_REJECTED,
                        PipelineReason.OSS_REJECTED -> UserVisibleIssue.Reason.SERVER
                        PipelineReason.LOCAL_AUDIO_MISSING -> UserVisibleIssue.Reason.LOCAL_AUDIO
                        else -> UserVisibleIssue.Reason.UNKNOWN
                    },
                    product = UserVisibleIssue.Product.entries.firstOrNull {
                        // Matches product strings like those from product() against lowercased
                        // enum names; a string with no matching entry becomes UNKNOWN.
                        it.name.lowercase(Locale.ROOT) == operation.product
                    } ?: UserVisibleIssue.Product.UNKNOWN,
                    transfer = operation.id.takeIf { operation.stage == PipelineStage.TRANSFER }?.let {
                        // Only TRANSFER operations carry byte evidence, read back from the string
                        // map built by transfer() and transferCommitted(); unparsable values
                        // become null. ble_connected is stored as the inverse of controlLinkLost
                        // and inverted back here. The receipt is then stored by operation id, and
                        // the map is cut to 64 by dropping the earliest-inserted ids.
                        ImportFailureEvidence(
                            checkpoint = ImportFailureEvidence.Checkpoint.TASK_TERMINAL,
                            declaredBytes = evidence["declared_bytes"]?.toLongOrNull(),
                            localBytes = evidence["received_bytes"]?.toLongOrNull(),
                            writtenBytes = evidence["written_bytes"]?.toLongOrNull(),
                            writeFailures = evidence["write_failures"]?.toLongOrNull(),
                            networkLost = evidence["network_lost"]?.toBooleanStrictOrNull(),
                            controlLinkLost = evidence["ble_connected"]?.toBooleanStrictOrNull()?.not()
                        )
                    },
                    operationId = operation.id
                )
                val receipt = EmasDiagnostics.reportUserVisibleIssue(
                    issue,
                    expectedOwnerFingerprint = operation.owner.fingerprint,
                    permit = operation.permit,
                    expectedEpoch = operation.owner.generation
                )
                mirrorReceipts[operation.id] = receipt
                while (mirrorReceipts.size > 64) mirrorReceipts.remove(mirrorReceipts.keys.first())
            },
            clientInfo = TelemetryReporter::captureClientInfo,
            usageEpoch = TelemetryReporter::currentUsageEpoch,
            diagnosticsAllowed = EmasDiagnostics::isCurrent,
            diagnosticsReady = EmasDiagnostics::isReadyForIssues
        )
    }

    /**
     * Saves the application context that transferCommitted needs to read the current session, then
     * queues a restore of the persisted journal.
     */
    fun init(context: Context? = null) {
        context?.let { applicationContext = it.applicationContext }
        // Restore is just another queued task, so it only runs before other journal work if init
        // is called before them.
        submit { journal.restore() }
    }

    /**
     * Queues another attempt to deliver journal entries that have not been delivered yet.
     */
    fun retryPending() = submit { journal.drain() }

    fun onStatisticsOptOut() = submit { journal.suppressStatistics() }

    /**
     * Uses worker.submit directly rather than submit, so a full queue throws to the caller instead
     * of being logged.
     */
    internal fun serverSuppressed(stage: PipelineStage, source: String): Future<Boolean> =
        worker.submit<Boolean> { journal.serverSuppressed(key(stage, source)) }

    /**
     * Inside submit, a failed journal.clear throws from check and is only logged, and the three
     * maps are then left untouched.
     */
    fun clear() = submit {
        check(journal.clear())
        transferFlows.clear()
        transferTriggers.clear()
        mirrorReceipts.clear()
    }

    /**
     * Blocking form of clear: a failed journal.clear surfaces as an ExecutionException from get,
     * and the caller waits at most 10 seconds before a TimeoutException.
     */
    fun clearConfirmed() {
        worker.submit {
            check(journal.clear())
            transferFlows.clear()
            transferTriggers.clear()
            mirrorReceipts.clear()
        }.get(10L, TimeUnit.SECONDS)
    }

    /**
     * An empty task on the single FIFO worker, so its Future finishes only after every task queued
     * before it.
     */
    internal fun awaitIdle(): Future<*> = worker.submit {}

    /**
     * Returns the journaled operation id and the result of its mirror receipt; no operation gives
     * (null, null). A missing, failed or timed-out receipt gives a null second value.
     */
    internal fun diagnosticReceipt(stage: PipelineStage, source: String): Future<Pair<String?, Boolean?>> =
        worker.submit<Pair<String?, Boolean?>> {
            val id = journal.operation(key(stage, source))?.id
            // Waits up to 5 seconds on the worker thread, so tasks queued behind it are held back
            // for up to that long.
            id to id?.let { operationId ->
                runCatching { mirrorReceipts[operationId]?.get(5L, TimeUnit.SECONDS) }.getOrNull()
            }
        }

    /**
     * Device type 1 maps to "card", 3 to "bond", and null or any other value to "unknown";
     * transferCommitted branches on the same two values.
     */
    fun product(type: Int?): String = when (type) {
        1 -> "card"
        3 -> "bond"
        else -> "unknown"
    }

    /**
     * The stage's wire value prefixes the key, so one source used by two stages gives two
     * operations; the source appears only as its SHA-256 hex.
     */
    fun key(stage: PipelineStage, source: String): String =
        "${stage.wire}:${TelemetryHash.sha256Hex(source)}"

    /**
     * Opens an operation under key(stage, source); nothing is recorded when no owner passes the
     * checks in owner().
     */
    fun begin(
        stage: PipelineStage,
        source: String,
        product: String,
        transport: String,
        trigger: String = "unknown",
        flowId: String? = null,
        objectId: String? = null,
        expectedEpoch: Long? = null,
        restartSettled: Boolean = false
    ) {
        val owner = owner(expectedEpoch) ?: return
        // The diagnostics permit, usage epoch and statistics flag are captured on the caller's
        // thread, so the journal records the state at call time, not when the task runs.
        val permit = runCatching { EmasDiagnostics.capture() }.getOrNull()
        val accountEpoch = TelemetryReporter.currentUsageEpoch()
        val allowed = TelemetryReporter.statisticsAllowed()
        submit {
            val operationKey = key(stage, source)
            // Flow and trigger carried over from transferCommitted are only used for TRANSFER
            // operations.
            val carriedFlow = transferFlows[operationKey]
            // An explicit flowId always wins over the carried one.
            val effectiveFlow = flowId ?: carriedFlow.takeIf { stage == PipelineStage.TRANSFER }
            // For TRANSFER, a trigger stored by transferCommitted replaces the caller's trigger,
            // so transfer()'s "unknown" is overridden once the task was committed.
            val plannedTrigger = transferTriggers[operationKey]
                ?.takeIf { stage == PipelineStage.TRANSFER }
                ?: trigger
            journal.begin(
                operationKey, stage, owner, product, transport, plannedTrigger,
                effectiveFlow, objectId, permit, restartSettled, accountEpoch, allowed
            )
        }
    }

    fun settle(
        stage: PipelineStage,
        source: String,
        outcome: PipelineOutcome,
        reason: PipelineReason,
        evidence: Map<String, String> = emptyMap(),
        expectedEpoch: Long? = null
    ) {
        // Ownership is checked before queueing; a stale expectedEpoch drops the settle silently.
        val owner = owner(expectedEpoch) ?: return
        submit { journal.settle(key(stage, source), owner, outcome, reason, evidence) }
    }

    fun transferIssue(
        issue: UserVisibleIssue,
        context: TransferLogContext,
        permit: DiagnosticsConsent.Permit?
    ) {
        // Same source format as transfer() and transferCommitted, so the issue resolves to the
        // same journaled operation.
        val source = "${context.taskId}|${context.attemptId}|${context.fileToken}"
        submit {
            val operation = journal.operation(key(PipelineStage.TRANSFER, source))
            // When the operation is journaled, the issue carries its id and owner fingerprint;
            // otherwise it is reported as given.
            val enriched = operation?.let { issue.copy(operationId = it.id) } ?: issue
            EmasDiagnostics.reportUserVisibleIssue(
                enriched,
                expectedOwnerFingerprint = operation?.owner?.fingerprint,
                // A journaled operation's own permit takes precedence over the caller's.
                permit = if (operation != null) operation.permit else permit,
                expectedEpoch = context.accountEpoch
            )
        }
    }

    /**
     * Queues a retry of the UPLOAD operation for this source.
     */
    fun retryUpload(source: String) = submit { journal.retry(key(PipelineStage.UPLOAD, source)) }

    /**
     * Converts transfer log events into journal calls; FILE_STARTED opens the operation, and
     * checkpoint events and failures add evidence.
     */
    fun transfer(
        event: TransferEvent,
        context: TransferLogContext,
        result: TransferResult,
        fields: Map<String, Any?>,
        reason: String?
    ) {
        // Local test mode turns off all transfer telemetry.
        if (DeviceTransferLocalTestMode.enabled) return
        // Any missing task, attempt, file token or epoch drops the event, since no operation key
        // can be formed.
        val taskId = context.taskId ?: return
        val attemptId = context.attemptId ?: return
        val fileToken = context.fileToken ?: return
        val accountEpoch = context.accountEpoch ?: return
        val source = "$taskId|$attemptId|$fileToken"
        // begin runs before the checkpoint filter, so a FILE_STARTED event always opens the
        // operation if ownership allows.
        if (event == TransferEvent.FILE_STARTED) {
            begin(
                PipelineStage.TRANSFER, source, product(context.sourceDeviceType),
                "unknown", "unknown", expectedEpoch = accountEpoch
            )
        }
        // Only non-negative numeric fields are kept, stored as decimal strings under the journal's
        // evidence keys.
        val evidence = buildMap {
            listOf(
                "declared" to "declared_bytes", "local" to "received_bytes",
                "written" to "written_bytes", "failed" to "write_failures"
            ).forEach { (source, target) ->
                (fields[source] as? Number)?.toLong()
                    ?.takeIf { it >= 0L }
                    ?.let { put(target, it.toString()) }
            }
            // When both link counters exist, their sum replaces any received_bytes taken from
            // "local": bleRx 100 and socketRx 400 give "500".
            val ble = (fields["bleRx"] as? Number)?.toLong()?.takeIf { it >= 0L }
            val socket = (fields["socketRx"] as? Number)?.toLong()?.takeIf { it >= 0L }
            if (ble != null && socket != null) {
                // On Long overflow addExact throws, the sum is dropped and the earlier
                // received_bytes value stays.
                runCatching { Math.addExact(ble, socket) }.getOrNull()
                    ?.let { put("received_bytes", it.toString()) }
            }
            (fields["networkLost"] as? Boolean)
                ?.let { put("network_lost", it.toString()) }
            (fields["controlLinkLost"] as? Boolean)
                ?.let { put("ble_connected", (!it).toString()) }
        }
        // Only route confirmation, byte reconciliation, failures and timeouts are journaled;
        // evidence built for any other event is discarded.
        val checkpoint = event == TransferEvent.ROUTE_CONFIRMED ||
            event == TransferEvent.BYTE_RECONCILED ||
            result == TransferResult.FAILURE || result == TransferResult.TIMEOUT
        if (!checkpoint) return
        val owner = owner(accountEpoch) ?: return
        // Any route other than "ble" or "wifi" is passed as null.
        val route = fields["route"]?.toString()?.takeIf { it == "ble" || it == "wifi" }
        // Only failures and timeouts get a mapped reason; checkpoint events record NONE.
        val reasonCode = if (result == TransferResult.FAILURE || result == TransferResult.TIMEOUT)
            transferReason(reason, result)
        else PipelineReason.NONE
        submit {
            journal.observe(key(PipelineStage.TRANSFER, source), owner, reasonCode, evidence, route)
        }
    }

    /**
     * Compares a task before and after a committed change and settles each file's transfer
     * operation when the file reaches a final or interrupted state.
     */
    fun transferCommitted(
        previous: ImportTask?,
        next: ImportTask?,
        epoch: Long,
        userCancelled: Boolean = false
    ) {
        if (DeviceTransferLocalTestMode.enabled) return
        // Uses next when present, else previous; with both null there is nothing to do.
        val newTask = next ?: previous ?: return
        val owner = owner(epoch) ?: return
        submit {
            // Read on the worker thread; without an initialized context no flow or trigger is
            // stored.
            val currentSession = applicationContext?.let { TokenManager(it).getCurrentSession() }
            // Flow ids are stored only when the session user's fingerprint equals the owner's and
            // that owner is still current.
            if (
                currentSession?.userId != null &&
                AccountEpochGates.fingerprintFor(currentSession.userId) == owner.fingerprint &&
                TelemetryOwnership.isCurrent(owner, TelemetryReporter.owner())
            ) {
                newTask.files.forEach { file ->
                    val source = "${newTask.taskId}|${newTask.attemptId}|${DiagnosticToken.fileToken(file.key(newTask.deviceMac))}"
                    // Object ids depend on device type; any failure, or a bond file name that does
                    // not parse, leaves the flow unset.
                    val objectId = runCatching {
                        when (newTask.deviceType.apiValue) {
                            1 -> DeviceUploadFlow.card(
                                currentSession.userId, file.key(newTask.deviceMac)
                            )
                            3 -> Mr20SessionFile.parse(file.name)?.sessionKey
                                ?.let { DeviceUploadFlow.bond(currentSession.userId, newTask.deviceMac, it) }
                            else -> null
                        }
                    }.getOrNull()
                    // The same key begin computes, so a later FILE_STARTED finds this flow and
                    // trigger.
                    val boundedSource = key(PipelineStage.TRANSFER, source)
                    objectId?.let { transferFlows[boundedSource] = it }
                    // Any attempt after the first is labeled "recovery" regardless of the task's
                    // origin.
                    val provenance = if (newTask.attemptId > 1) "recovery"
                    else newTask.origin.name.lowercase(Locale.ROOT)
                    transferTriggers[boundedSource] = provenance
                }
                // Keeps each map at 256 entries by removing the earliest-inserted keys.
                while (transferFlows.size > 256) transferFlows.remove(transferFlows.keys.first())
                while (transferTriggers.size > 256) transferTriggers.remove(transferTriggers.keys.first())
            }
        }
        // Runs on the caller's thread; settle and observe queue their own tasks behind the flow
        // task above.
        newTask.files.forEach { file ->
            val oldFile = previous?.fileByKey(file.key(newTask.deviceMac))
            // A file missing from previous compares null with its current state.
            val fileChanged = oldFile?.state != file.state
            val phaseChanged = previous?.phase != next?.phase
            val source = "${newTask.taskId}|${newTask.attemptId}|${DiagnosticToken.fileToken(file.key(newTask.deviceMac))}"
            // Only for device type 3, when the file has short-read recovery data or is or was
            // importing; without recovery data, zero counts are recorded.
            val shortReadEvidence = when {
                newTask.deviceType.apiValue == 3 &&
                    (file.bleShortReadRecovery != null ||
                        file.state == ImportFileState.IMPORTING ||
                        oldFile?.state == ImportFileState.IMPORTING) ->
                    file.bleShortReadRecovery?.evidence(
                        attemptId = newTask.attemptId,
                        completed = file.state == ImportFileState.DONE &&
                            file.acceptedLoss == null
                    ) ?: mapOf(
                        "short_read_count" to "0",
                        "short_read_missing_bytes" to "0",
                        "automatic_retry_count" to "0",
                        "recovered_from_short_read" to "false"
                    )
                else -> emptyMap()
            }
            // Queued before the settle below, so on the FIFO worker the evidence reaches the
            // journal first.
            if (shortReadEvidence.isNotEmpty()) submit {
                journal.observe(
                    key(PipelineStage.TRANSFER, source),
                    owner,
                    PipelineReason.NONE,
                    shortReadEvidence
                )
            }
            // File state changes are checked first, then a pause or interruption while importing,
            // then removal of the task. Example: a file still IMPORTING whose task moves to
            // PAUSED_USER settles as CANCELLED.
            val trigger = when {
                fileChanged && file.state == ImportFileState.DONE -> PipelineOutcome.SUCCESS
                fileChanged && file.state == ImportFileState.FAILED -> PipelineOutcome.FAILED
                fileChanged && file.state == ImportFileState.OUTCOME_UNKNOWN -> PipelineOutcome.UNKNOWN
                oldFile?.state == ImportFileState.IMPORTING && phaseChanged &&
                    next?.phase == ImportTaskPhase.PAUSED_USER -> PipelineOutcome.CANCELLED
                oldFile?.state == ImportFileState.IMPORTING && phaseChanged &&
                    next?.phase in setOf(
                        ImportTaskPhase.INTERRUPTED,
                        ImportTaskPhase.PAUSED_RECORDING,
                        ImportTaskPhase.PAUSED_AWAITING_USER
                    ) -> PipelineOutcome.INTERRUPTED
                // A task removed mid-import counts as cancelled only if the caller says the user
                // cancelled it.
                oldFile?.state == ImportFileState.IMPORTING && next == null ->
                    if (userCancelled) PipelineOutcome.CANCELLED else PipelineOutcome.INTERRUPTED
                else -> null
            } ?: return@forEach
            // Success records NONE, cancellation USER_CANCELLED, and every other outcome UNKNOWN.
            val reason = when (trigger) {
                PipelineOutcome.SUCCESS -> PipelineReason.NONE
                PipelineOutcome.CANCELLED -> PipelineReason.USER_CANCELLED
                else -> PipelineReason.UNKNOWN
            }
            // Only a positive authoritative size is recorded as declared_bytes.
            val authoritativeDeclared = file.authoritativeSizeBytes
                ?.takeIf { it > 0L }
                ?.let { mapOf("declared_bytes" to it.toString()) }
                .orEmpty()
            // Map addition lets later maps override keys: loss evidence replaces short-read keys
            // such as recovered_from_short_read. Accepted loss applies only to DONE files;
            // declared 1000 and received 900 give accepted_loss_bytes "100".
            val evidence = authoritativeDeclared +
                shortReadEvidence +
                file.acceptedLoss
                    ?.takeIf { file.state == ImportFileState.DONE }
                    ?.let { path ->
                        if (path.isEndMarkerCompletion) {
                            // End-marker completions report missing and excess bytes instead of an
                            // accepted loss.
                            endMarkerEvidence(path)
                        } else {
                            mapOf(
                                "loss_accepted" to "true",
                                "accepted_loss_bytes" to
                                    (path.declaredBytes - path.receivedBytes).toString(),
                                "accepted_loss_ms" to path.estimatedMissingMilliseconds.toString(),
                                "allowed_loss_ms" to path.allowedMissingMilliseconds.toString(),
                                "received_bytes" to path.receivedBytes.toString(),
                                "written_bytes" to path.receivedBytes.toString(),
                                "recovered_from_short_read" to "false"
                            )
                        }
                    }
                    .orEmpty()
            settle(
                PipelineStage.TRANSFER, source, trigger, reason, evidence, epoch
            )
        }
    }

    /**
     * Builds evidence for a transfer accepted on an end marker; byte counts are clamped so that
     * declared 1000 and received 1200 give missing 0 and excess 200.
     */
    internal fun endMarkerEvidence(
        completion: Mr20PlayableLossAcceptance
    ): Map<String, String> {
        // Throws IllegalArgumentException for an invalid or non-end-marker completion, and
        // requireNotNull throws when no signal is set.
        require(completion.valid && completion.isEndMarkerCompletion)
        val signal = requireNotNull(completion.completionSignal)
        return mapOf(
            "completion_policy" to "end_marker_v1",
            "completion_signal" to signal,
            "received_bytes" to completion.receivedBytes.toString(),
            "written_bytes" to completion.receivedBytes.toString()
        ) + if (completion.declaredBytesKnown) {
            mapOf(
                "declared_bytes" to completion.declaredBytes.toString(),
                "missing_bytes" to (completion.declaredBytes - completion.receivedBytes)
                    .coerceAtLeast(0L).toString(),
                "excess_bytes" to (completion.receivedBytes - completion.declaredBytes)
                    .coerceAtLeast(0L).toString()
            )
        } else emptyMap()
    }

    /**
     * Maps transfer log reason strings to pipeline reasons; an unlisted string becomes
     * TRANSFER_TIMEOUT on a TIMEOUT result and UNKNOWN otherwise.
     */
    internal fun transferReason(reason: String?, result: TransferResult): PipelineReason = when (reason) {
        "socket_short_read" -> PipelineReason.SHORT_READ
        "socket_stalled" -> PipelineReason.SOCKET_STALLED
        "socket_timeout" -> PipelineReason.TRANSFER_TIMEOUT
        "device_file_open_rejected" -> PipelineReason.FILE_OPEN_REJECTED
        "device_response_timeout" -> PipelineReason.TRANSFER_TIMEOUT
        "sink_append_failed", "task_persist_failed", "ledger_commit_failed" ->
            PipelineReason.LOCAL_WRITE_FAILED
        "network_lost" -> PipelineReason.NETWORK_LOST
        "ble_disconnected" -> PipelineReason.DEVICE_DISCONNECTED
        "user_cancelled", "user_cancel", "cancelled" -> PipelineReason.USER_CANCELLED
        else -> if (result == TransferResult.TIMEOUT) PipelineReason.TRANSFER_TIMEOUT
        else PipelineReason.UNKNOWN
    }

    /**
     * Returns null when no owner exists, when statistics are off and no diagnostics permit is
     * available, or when the owner's generation differs from a given epoch; any exception also
     * yields null.
     */
    private fun owner(epoch: Long?): TelemetryOwner? = runCatching {
        val owner = TelemetryReporter.owner() ?: return@runCatching null
        if (!TelemetryReporter.statisticsAllowed() && EmasDiagnostics.capture() == null) return@runCatching null
        if (epoch != null && owner.generation != epoch) return@runCatching null
        owner
    }.getOrNull()

    /**
     * Catches failures at two levels: a rejected handoff from a full queue, and an exception from
     * the action itself, which is logged by class name only.
     */
    private fun submit(action: () -> Unit) {
        runCatching { worker.execute { runCatching(action).onFailure { Log.w("RecordingPipeline", "diagnostic write failed: ${it.javaClass.simpleName}") } } }
            .onFailure { Log.w("RecordingPipeline", "bounded diagnostic handoff full") }
    }
}
