/*
 * Keeps a persistent journal of two-phase telemetry operations, each with a started event and a
 * later settled event, keyed by a caller key and an owner. The whole list is written as JSON
 * through Persistence after each change. begin creates an operation, observe adds evidence and a
 * reason while it is open, and settle builds its settled event. drain hands the started event to
 * enqueue, sends the settled event only after that, and calls mirror for failures covered by a
 * diagnostics permit. restore reloads the journal and should run before begin, because every save
 * writes the full in-memory list; public methods lock on the instance, and most undo in-memory
 * changes when a write fails.
 */
package com.bravavio.aiows.android.common.telemetry

import com.google.gson.Gson
import com.bravavio.aiows.android.common.privacy.DiagnosticsConsent
import java.time.Instant
import java.util.UUID

/**
 * Collaborators are functions that are read again on each call, so a change of owner, statistics
 * switch or usage epoch takes effect at the next begin, drain or prune. enqueue returns whether it
 * accepted the event, and by default diagnostics are allowed whenever a permit is present.
 */
class RecordingPipeline(
    private val persistence: Persistence,
    private val currentOwner: () -> TelemetryOwner?,
    private val statisticsEnabled: () -> Boolean,
    private val enqueue: (TelemetryEvent, TelemetryOwner, TelemetryClientInfo?, String) -> Boolean,
    private val mirror: (Operation, PipelineReason, Map<String, String>) -> Unit = { _, _, _ -> },
    private val now: () -> Long = System::currentTimeMillis,
    private val clientInfo: () -> TelemetryClientInfo? = { null },
    private val usageEpoch: () -> String = { "initial" },
    private val diagnosticsAllowed: (DiagnosticsConsent.Permit?) -> Boolean = { it != null },
    private val diagnosticsReady: () -> Boolean = { true },
) {
    // read returns the whole journal JSON or null; a false result from write counts as a failed
    // save.
    interface Persistence { fun read(): String?; fun write(json: String): Boolean }

    // started is fixed at begin and settled is set once. The queued flags record what enqueue
    // accepted, so drain does not offer an event twice. serverSuppressed is only ever turned on,
    // never back off.
    data class Operation(
        val key: String,
        val id: String,
        val stage: PipelineStage,
        val owner: TelemetryOwner,
        val product: String,
        val transport: String,
        val trigger: String,
        val flowId: String?,
        val objectId: String?,
        val startedAt: Long,
        val permit: DiagnosticsConsent.Permit?,
        val started: TelemetryEvent,
        val settled: TelemetryEvent? = null,
        val startedQueued: Boolean = false,
        val settledQueued: Boolean = false,
        val evidence: Map<String, String> = emptyMap(),
        val lastReason: PipelineReason = PipelineReason.UNKNOWN,
        val capturedClientInfo: TelemetryClientInfo? = null,
        val capturedUsageEpoch: String? = null,
        val serverSuppressed: Boolean = false,
        val mirrorPending: Boolean = false,
    )

    private data class Journal(val operations: List<Operation> = emptyList())

    private val gson = Gson()
    // The list is kept in insertion order, so evicting the first settled entry removes the oldest
    // settled operation.
    private var operations = mutableListOf<Operation>()
    // Counts failed saves, including writes that throw.
    var rejectedWrites = 0L
        private set
    // Counts begins refused for capacity as well as settled entries evicted to make room.
    var capacityDrops = 0L
        private set

    @Synchronized
    fun restore() {
        // Unreadable JSON, or a null read that Gson maps to null, yields an empty journal instead
        // of an exception.
        operations = runCatching {
            gson.fromJson(persistence.read(), Journal::class.java)?.operations.orEmpty()
        }.getOrDefault(emptyList()).filter(::valid).toMutableList()
        // Entries left open by an earlier process are settled as INTERRUPTED, with their duration
        // measured from startedAt.
        operations = operations.map {
            if (it.settled == null) {
                settleCopy(it, PipelineOutcome.INTERRUPTED, PipelineReason.PROCESS_INTERRUPTED, emptyMap())
            } else {
                it
            }
        }.toMutableList()
        if (save()) drain()
    }

    @Synchronized
    fun begin(
        key: String,
        stage: PipelineStage,
        owner: TelemetryOwner,
        product: String,
        transport: String,
        trigger: String,
        flowId: String? = null,
        objectId: String? = null,
        permit: DiagnosticsConsent.Permit? = null,
        restartSettled: Boolean = false,
        expectedUsageEpoch: String = usageEpoch(),
        expectedStatisticsEnabled: Boolean = statisticsEnabled(),
    ) {
        // Operations belonging to any owner other than the current one are ignored.
        if (!TelemetryOwnership.isCurrent(owner, currentOwner())) return
        // The caller's captured switch and epoch must still match. For example, epoch "A" captured
        // but now "B" gives false, and the operation is then kept only under a diagnostics permit,
        // marked serverSuppressed so that only mirror can see it.
        val statisticsCurrent =
            expectedStatisticsEnabled &&
                statisticsEnabled() &&
                expectedUsageEpoch == usageEpoch()
        if (!statisticsCurrent && !diagnosticsAllowed(permit)) return
        prune()
        // The snapshot is taken after pruning, so a rollback also undoes the rename below.
        val snapshot = operations.toList()
        val existingIndex = operations.indexOfFirst { it.key == key && it.owner == owner }
        if (existingIndex >= 0) {
            val existing = operations[existingIndex]
            // An open or successful entry, or one not asked to restart, gets no new operation;
            // drain still retries its pending deliveries.
            if (existing.settled == null || !restartSettled ||
                existing.settled.payload["outcome"] == "success"
            ) {
                drain()
                return
            }
            // Renaming frees the key but keeps the old entry for delivery, for example "upload"
            // with id abc becomes "upload|abc".
            operations[existingIndex] = existing.copy(key = "${existing.key}|${existing.id}")
        }
        // At most 64 open operations. Restoring the snapshot here also undoes any rename.
        if (operations.count { it.settled == null } >= MAX_ACTIVE) {
            capacityDrops += 1
            operations = snapshot.toMutableList()
            return
        }
        // At 256 entries the oldest settled one is evicted; if every entry is still open, the
        // begin is refused.
        if (operations.size >= MAX_RETAINED) {
            val index = operations.indexOfFirst { it.settled != null }
            if (index < 0) {
                capacityDrops += 1
                operations = snapshot.toMutableList()
                return
            }
            operations.removeAt(index)
            capacityDrops += 1
        }
        val id = UUID.randomUUID().toString()
        val startedAt = now()
        val payload = base(id, stage, product, transport, trigger) + mapOf(
            "phase" to "started",
            "outcome" to "unknown",
            "reason_code" to "NONE",
        )
        operations += Operation(
            key = key,
            id = id,
            stage = stage,
            owner = owner,
            product = product,
            transport = transport,
            trigger = trigger,
            flowId = flowId,
            objectId = objectId,
            startedAt = startedAt,
            permit = permit,
            started = event(payload, startedAt, flowId, objectId, "unknown"),
            capturedClientInfo = clientInfo(),
            capturedUsageEpoch = expectedUsageEpoch,
            serverSuppressed = !statisticsCurrent,
        )
        // Nothing is queued for an operation that was never persisted.
        if (!save()) {
            operations = snapshot.toMutableList()
            return
        }
        drain()
    }

    @Synchronized
    fun settle(
        key: String,
        owner: TelemetryOwner,
        outcome: PipelineOutcome,
        reason: PipelineReason,
        evidence: Map<String, String> = emptyMap(),
    ) {
        if (!TelemetryOwnership.isCurrent(owner, currentOwner())) return
        val index = operations.indexOfFirst { it.key == key && it.owner == owner }
        if (index < 0) return
        // A repeated settle changes nothing and only retries delivery.
        if (operations[index].settled != null) { drain(); return }
        val operation = operations[index]
        if (!valid(operation)) return
        // UNKNOWN falls back to the last reason given to observe.
        val effectiveReason = when {
            reason != PipelineReason.UNKNOWN -> reason
            else -> operation.lastReason
        }
        // SUCCESS always reports NONE, while FAILED never reports NONE: FAILED with UNKNOWN and
        // lastReason NONE ends up as UNKNOWN.
        val settledReason = when {
            outcome == PipelineOutcome.SUCCESS -> PipelineReason.NONE
            outcome == PipelineOutcome.FAILED && effectiveReason == PipelineReason.NONE -> PipelineReason.UNKNOWN
            else -> effectiveReason
        }
        // Later evidence overrides earlier values that share a key.
        val settled = settleCopy(operation, outcome, settledReason, operation.evidence + evidence)
        // The diagnostics permit is checked here and again in drain, so the mirror needs it at
        // both points.
        operations[index] = settled.copy(
            mirrorPending = outcome == PipelineOutcome.FAILED &&
                diagnosticsAllowed(operation.permit),
        )
        if (!save()) return
        drain()
    }

    @Synchronized
    fun observe(
        key: String,
        owner: TelemetryOwner,
        reason: PipelineReason,
        evidence: Map<String, String>,
        transport: String? = null,
    ) {
        if (!TelemetryOwnership.isCurrent(owner, currentOwner())) return
        // Only open operations accept observations.
        val index = operations.indexOfFirst {
            it.key == key && it.owner == owner && it.settled == null
        }
        if (index < 0) return
        val original = operations[index]
        if (!valid(original)) return
        // Suppression stays on once it is set, and it also turns on if statistics stopped being
        // eligible.
        val suppressed = original.serverSuppressed || !statisticsEligible(original)
        val updated = original.copy(
            transport = transport ?: original.transport,
            evidence = original.evidence + safeEvidence(evidence),
            lastReason = if (reason == PipelineReason.NONE) original.lastReason else reason,
            serverSuppressed = suppressed,
        )
        operations[index] = updated
        // The in-memory entry is restored when the journal write fails.
        if (!save()) operations[index] = original
    }

    @Synchronized
    fun operation(key: String): Operation? = operations.firstOrNull { it.key == key && valid(it) }

    /** Moves a non-successful settled operation aside under a derived key. */
    @Synchronized
    fun retry(key: String) {
        val index = operations.indexOfFirst { it.key == key && it.settled != null }
        if (index < 0) return
        val operation = operations[index]
        if (operation.settled?.payload?.get("outcome") == "success") return
        operations[index] = operation.copy(key = "$key|${operation.id}")
        if (!save()) operations[index] = operation
    }

    @Synchronized
    fun suppressStatistics() {
        operations = operations
            .map { it.copy(serverSuppressed = true) }
            .toMutableList()
        prune()
        save()
    }

    @Synchronized
    fun serverSuppressed(key: String): Boolean? = operation(key)?.let { !statisticsEligible(it) }

    // The empty journal is written first and memory is cleared only on success, so a failed write
    // leaves both sides unchanged.
    fun clear(): Boolean {
        synchronized(this) {
            val json = gson.toJson(Journal())
            if (!persistence.write(json)) {
                rejectedWrites += 1
                return false
            }
            operations.clear()
            return true
        }
    }

    @Synchronized
    fun drain() {
        prune()
        if (!save()) return
        for (index in operations.indices) {
            var operation = operations[index]
            // Entries of other owners are skipped without being removed here.
            if (!TelemetryOwnership.isCurrent(operation.owner, currentOwner())) continue
            if (statisticsEligible(operation)) {
                if (!operation.startedQueued) {
                    val enqueued = enqueue(
                        operation.started,
                        operation.owner,
                        operation.capturedClientInfo,
                        operation.capturedUsageEpoch ?: "initial",
                    )
                    if (enqueued) {
                        operation = operation.copy(startedQueued = true)
                        operations[index] = operation
                        if (!save()) { operations[index] = operation.copy(startedQueued = false); return }
                    }
                }
                val settled = operation.settled
                // The settled event is offered only after its started event was accepted, which
                // keeps the two in order.
                if (
                    operation.startedQueued &&
                    settled != null &&
                    !operation.settledQueued
                ) {
                    val enqueued = enqueue(
                        settled,
                        operation.owner,
                        operation.capturedClientInfo,
                        operation.capturedUsageEpoch ?: "initial",
                    )
                    if (enqueued) {
                        operation = operation.copy(settledQueued = true)
                        operations[index] = operation
                        if (!save()) { operations[index] = operation.copy(settledQueued = false); return }
                    }
                }
            }
            val settled = operation.settled
            if (
                operation.mirrorPending &&
                settled != null &&
                diagnosticsAllowed(operation.permit) &&
                diagnosticsReady()
            ) {
                // The pending flag is cleared and saved before mirror runs, so mirror runs once
                // per operation, even across restarts. Exceptions thrown by mirror are ignored.
                val mirrored = operation.copy(mirrorPending = false)
                operations[index] = mirrored
                if (!save()) {
                    operations[index] = operation
                    return
                }
                // The reason is read back from the payload; a name that does not match any entry
                // maps to UNKNOWN.
                val reason = PipelineReason.entries.firstOrNull {
                    it.name == settled.payload["reason_code"]
                } ?: PipelineReason.UNKNOWN
                runCatching { mirror(mirrored, reason, safeEvidence(mirrored.evidence)) }
            }
        }
    }

    // The duration is clamped to 0 if the clock moved back, for example startedAt 1000 and now
    // 4500 gives "3500". failure_reason is added only for FAILED, UNKNOWN and INTERRUPTED
    // outcomes.
    private fun settleCopy(op: Operation, outcome: PipelineOutcome, reason: PipelineReason, evidence: Map<String, String>): Operation {
        val payload = base(op.id, op.stage, op.product, op.transport, op.trigger) + safeEvidence(evidence) + mapOf(
            "phase" to "settled",
            "outcome" to outcome.wire,
            "reason_code" to reason.name,
            "duration_ms" to (now() - op.startedAt).coerceAtLeast(0).toString(),
        ) + if (outcome in setOf(PipelineOutcome.FAILED, PipelineOutcome.UNKNOWN, PipelineOutcome.INTERRUPTED)) {
            mapOf("failure_reason" to reason.failureReason)
        } else emptyMap()
        val settled = event(payload, now(), op.flowId, op.objectId, outcome.result)
        return op.copy(
            settled = settled,
            evidence = safeEvidence(evidence),
            serverSuppressed = op.serverSuppressed || !statisticsEligible(op),
        )
    }

    // Each event gets its own UUID, and the timestamp is rendered as ISO-8601 UTC.
    private fun event(payload: Map<String, String>, time: Long, flow: String?, obj: String?, result: String) = TelemetryEvent(
        eventId = UUID.randomUUID().toString(),
        eventName = "recording_pipeline",
        payload = payload,
        clientTs = Instant.ofEpochMilli(time).toString(),
        flowId = flow,
        objectId = obj,
        result = result,
    )

    // Both events carry operation_id, which lets a started event be matched with its settled one.
    private fun base(id: String, stage: PipelineStage, product: String, transport: String, trigger: String) = mapOf(
        "schema_version" to "1",
        "operation_id" to id,
        "stage" to stage.wire,
        "product" to product,
        "transport" to transport,
        "trigger" to trigger,
    )

    // A missing captured epoch counts as "initial".
    private fun statisticsEligible(operation: Operation): Boolean =
        !operation.serverSuppressed &&
            statisticsEnabled() &&
            (operation.capturedUsageEpoch ?: "initial") == usageEpoch()

    // The age must lie within 0..TTL_MS. The id must survive a UUID round trip unchanged, so a
    // malformed or uppercase id fails. The eventId check covers journal entries that Gson loaded
    // without that field, and any exception counts as invalid.
    private fun valid(op: Operation): Boolean = runCatching {
        (statisticsEligible(op) || diagnosticsAllowed(op.permit)) &&
            TelemetryOwnership.isCurrent(op.owner, currentOwner()) &&
            now() - op.startedAt in 0..TTL_MS && UUID.fromString(op.id).toString() == op.id &&
            op.started.eventId != null
    }.getOrDefault(false)

    // Invalid entries are dropped and entries that are no longer eligible are permanently
    // suppressed. The list is then trimmed to 256 by evicting settled entries, stopping if only
    // open ones remain.
    private fun prune() {
        operations = operations.filter(::valid)
            .map { operation ->
                if (statisticsEligible(operation)) operation
                else operation.copy(serverSuppressed = true)
            }
            .toMutableList()
        while (operations.size > MAX_RETAINED) {
            val index = operations.indexOfFirst { it.settled != null }
            if (index < 0) return
            operations.removeAt(index)
            capacityDrops += 1
        }
    }
    // A write that throws counts the same as one that returns false.
    private fun save(): Boolean = runCatching { persistence.write(gson.toJson(Journal(operations))) }
        .getOrDefault(false).also { if (!it) rejectedWrites += 1 }

    companion object {
        const val MAX_ACTIVE = 64
        const val MAX_RETAINED = 256
        /**
         * Seven days, which is 604,800,000 ms.
         */
        const val TTL_MS = 7L * 24L * 60L * 60L * 1000L
        /**
         * Values must be canonical non-negative integers: "12" passes, while "012", "-1" and "1.5"
         * are rejected.
         */
        private val numbers = setOf(
            "missing_bytes", "excess_bytes", "declared_bytes", "received_bytes", "written_bytes",
            "write_failures", "short_read_count", "short_read_missing_bytes", "automatic_retry_count",
            "accepted_loss_bytes", "accepted_loss_ms", "allowed_loss_ms",
        )
        private val booleans = setOf(
            "network_lost", "ble_connected", "recovered_from_short_read", "loss_accepted",
        )

        /**
         * True when declared and received byte counts are non-negative and
         * missing_bytes and excess_bytes both match their difference.
         */
        private fun hasKnownDeclaration(values: Map<String, String>): Boolean {
            // For example, declared 100 and received 90 need missing "10" and excess "0".
            val declared = values["declared_bytes"]?.toLongOrNull()?.takeIf { it >= 0 }
                ?: return false
            val received = values["received_bytes"]?.toLongOrNull()?.takeIf { it >= 0 }
                ?: return false
            return values["missing_bytes"] == (declared - received).coerceAtLeast(0).toString() &&
                values["excess_bytes"] == (received - declared).coerceAtLeast(0).toString()
        }

        /** Keeps only known evidence keys whose values are well formed for that key. */
        fun safeEvidence(fields: Map<String, String>): Map<String, String> {
            // Under end_marker_v1, loss-acceptance fields are always dropped, and the declaration
            // fields are dropped unless they agree with each other.
            val candidates = if (fields["completion_policy"] == "end_marker_v1") {
                val policyEvidence =
                    fields - setOf("loss_accepted", "accepted_loss_bytes", "accepted_loss_ms", "allowed_loss_ms")
                if (hasKnownDeclaration(fields)) {
                    policyEvidence
                } else {
                    policyEvidence - setOf("declared_bytes", "missing_bytes", "excess_bytes")
                }
            } else {
                fields
            }
            // Only this allowlist survives: the policy and signal keys with fixed values, the
            // numeric keys, and the boolean keys as "true" or "false".
            return candidates.filter { (key, value) ->
                (key == "completion_policy" && value == "end_marker_v1") ||
                    (key == "completion_signal" && value in setOf("wifi_end_marker", "ble_file_end")) ||
                    (key in numbers && value.toLongOrNull()?.takeIf { it >= 0 && value == it.toString() } != null) ||
                    (key in booleans && value in setOf("true", "false"))
            }
        }
    }
}
