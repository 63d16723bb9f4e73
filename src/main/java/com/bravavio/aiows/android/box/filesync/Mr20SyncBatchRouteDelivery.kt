/*
 * Delivers one journaled sync batch record by sending it to the legacy path, to the plain delivery
 * path, or through the route-proof path handled here. On the route-proof path, each call checks
 * that the record is still current and honours its backoff time. It then works within a time
 * budget: it reads the remote batch if none is stored, verifies its identity and removes one route
 * proof. Every journal write goes through save, which checks currency before and after replacing
 * the record, so a stale runtime or a changed journal entry stops the work. The local record
 * variable is shared by the nested functions and holds the last version this call wrote.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatch
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The clock and budget are passed on to the legacy path; here budgetMs bounds the remote read and
 * proof removal together.
 */
internal class Mr20SyncBatchRouteDelivery(
    private val journal: Mr20SyncBatchJournal,
    private val transport: Mr20SyncBatchTransport,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val budgetMs: Long = 8_000,
) {
    suspend fun deliverOne(
        expected: Mr20SyncBatchRecord,
        runtime: Mr20SyncBatchRuntime,
    ): Mr20SyncBatchRecord? {
        // An unfinished, unblocked, enabled record with legacy fallback entries takes the legacy
        // path even when it also has route proofs.
        if (
            expected.finish == null &&
            expected.legacyFallback.isNotEmpty() &&
            expected.createRejectedDisabled.not() &&
            expected.blocked.not()
        ) {
            return Mr20SyncBatchLegacyDelivery(journal, transport, now, budgetMs).deliverOne(
                expected,
                runtime,
            )
        }
        // Only an unfinished, unblocked, enabled record with route proofs and no legacy fallback
        // gets past this check.
        if (
            expected.finish != null ||
            expected.routeProofs.isNullOrEmpty() ||
            expected.blocked ||
            expected.createRejectedDisabled
        ) {
            return Mr20SyncBatchDelivery(journal, transport, now).deliverOne(expected, runtime)
        }
        var record = expected

        // True while the record is still the single live journal entry for its batch and the runtime is current.
        suspend fun current(): Boolean {
            currentCoroutineContext().ensureActive()
            if (runtime.scope != record.source.scope || runtime.isCurrent().not()) {
                return false
            }
            val current = journal.records(record.source.scope, record.source.selectionId)
                .singleOrNull { it.source.request.batchId == record.source.request.batchId }
            // The runtime is checked again after the journal read, so a runtime that changed
            // during the read is caught.
            return current == record && runtime.isCurrent()
        }

        suspend fun save(updated: Mr20SyncBatchRecord): Boolean {
            if (current().not()) {
                return false
            }
            // A null from replace aborts and leaves the local record unchanged.
            record = journal.replace(record, updated, runtime) ?: return false
            return current()
        }

        suspend fun marker(code: String): Boolean {
            // The backoff is written before the remote read, so a failed or timed-out read still
            // waits.
            val attempts = record.attempts + 1
            return save(
                record.copy(
                    attempts = attempts,
                    nextAttemptAtMs = Mr20TimeEvidence.add(
                        value = now(),
                        delay = delay(attempts),
                    ),
                    lastCode = code,
                ),
            )
        }

        suspend fun fresh(): RecordingSyncBatch? {
            if (marker("route_member_read_pending").not()) {
                return null
            }
            val remote = transport.get(record.source.request.batchId)
            if (current().not()) {
                return null
            }
            if (remote !is Mr20SyncBatchRemote.Success) {
                val failure = remote as Mr20SyncBatchRemote.Failure
                // A failure keeps the backoff from marker and only records the code, using a
                // default when the transport gives none.
                save(record.copy(lastCode = failure.code ?: "route_member_unavailable"))
                return null
            }
            // An identity mismatch blocks the record, which sends later calls to plain delivery.
            if (Mr20SyncBatchRules.matches(record.source, remote.value).not()) {
                save(
                    record.copy(
                        blocked = true,
                        lastCode = "batch_identity_unverified",
                    ),
                )
                return null
            }
            // The batch is returned only if storing it as server succeeded.
            return remote.value.takeIf { batch -> save(record.copy(server = batch)) }
        }

        // Session-wide removal drops every proof of the session; otherwise only this file's proof goes and
        // the per-file finalization of the session's other proofs is reset.
        fun remainingProofs(
            proof: Mr20SyncBatchRouteProof,
            sessionWide: Boolean,
        ): Map<String, Mr20SyncBatchRouteProof> {
            if (sessionWide) {
                return record.routeProofs.orEmpty().filterValues { it.sessionKey != proof.sessionKey }
            }
            return (record.routeProofs.orEmpty() - proof.deviceFileKey).mapValues { (_, value) ->
                if (value.sessionKey == proof.sessionKey && (value.perFileRouteFinalizedAtMs ?: 0L) > 0L) {
                    value.copy(perFileRouteFinalizedAtMs = null)
                } else {
                    value
                }
            }
        }

        suspend fun drop(
            proof: Mr20SyncBatchRouteProof,
            accepted: Boolean,
            sessionWide: Boolean = accepted,
        ): Boolean {
            val remaining = remainingProofs(proof, sessionWide)
            // The withdrawal becomes obsolete when it targets the removed proof's session and,
            // unless the removal is session-wide, the same file.
            val withdrawal = record.withdrawal?.let { withdrawal ->
                if (
                    withdrawal.sessionKey == proof.sessionKey &&
                    (sessionWide || withdrawal.deviceFileKey == proof.deviceFileKey)
                ) {
                    withdrawal.copy(obsolete = true)
                } else {
                    withdrawal
                }
            }
            // nextAttemptAtMs is set to now, so the next call can move on to the next proof
            // without backoff.
            return save(
                record.copy(
                    nextAttemptAtMs = now(),
                    lastCode = if (accepted) "route_target_accepted" else "route_proof_obsolete",
                    routeProofs = remaining,
                    withdrawal = withdrawal,
                ),
            )
        }

        if (current().not()) {
            return null
        }
        // During backoff the record is returned unchanged and no remote call is made.
        if (now() < record.nextAttemptAtMs) {
            return record
        }
        // A timeout yields null, as do failed reads and failed saves.
        val completed = withTimeoutOrNull(budgetMs) {
            if (record.server == null && fresh() == null) {
                return@withTimeoutOrNull null
            }
            // One proof is handled per call, and with no proofs left the record is returned as is.
            val proof = record.routeProofs.orEmpty().values.firstOrNull() ?: return@withTimeoutOrNull record
            // A finalization time above zero counts as accepted and removes the whole session;
            // null or zero removes only this file's proof.
            val accepted = (proof.perFileRouteFinalizedAtMs ?: 0L) > 0L
            if (drop(proof, accepted)) record else null
        }
        // On null, the possibly updated record is returned if it is still current, otherwise null.
        return completed ?: record.takeIf { current() }
    }

    // The index is clamped: attempt 1 waits 1 min, 2 waits 5 min, 3 waits 30 min, 4 waits 2 h, and
    // 5 or more wait 6 h; zero or negative attempts use 1 min.
    private fun delay(attempt: Int): Long = longArrayOf(
        60_000L,
        300_000L,
        1_800_000L,
        7_200_000L,
        21_600_000L,
    )[(attempt - 1).coerceIn(0, 4)]
}
