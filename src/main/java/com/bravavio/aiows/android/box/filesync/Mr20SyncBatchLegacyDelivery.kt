/*
 * Drives one sync batch record through a legacy fallback path. It reads the server batch and,
 * while sessions listed in legacyFallback still wait for upload, withdraws the batch with a
 * cancelling finish request, recording each step in the journal. Records outside this path, or
 * whose legacy sessions have all moved on, go to Mr20SyncBatchDelivery. Every write goes through
 * save, which checks that the runtime and the journal still hold the same record before and after
 * the replace. Each network call is preceded by markPending, and one pass runs under the budgetMs
 * timeout.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatch
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchFinishRequest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

internal class Mr20SyncBatchLegacyDelivery(
    private val journal: Mr20SyncBatchJournal,
    private val transport: Mr20SyncBatchTransport,
    private val now: () -> Long = System::currentTimeMillis,
    private val budgetMs: Long = 8_000
) {
    /**
     * Returns the record as last saved, possibly unchanged, or null once it is no longer current:
     * the runtime changed, the journal holds something else, or a save was refused.
     */
    suspend fun deliverOne(
        expected: Mr20SyncBatchRecord,
        runtime: Mr20SyncBatchRuntime
    ): Mr20SyncBatchRecord? {
        // Advanced only by a successful journal.replace, so it mirrors what this call last wrote.
        var latest = expected

        // True while the runtime is current and the journal holds exactly this record for the batch.
        suspend fun stillCurrent(): Boolean = coroutineContext.ensureActive().let {
            // ensureActive makes a cancelled coroutine throw here instead of writing. The journal
            // comparison is on the whole record, so any change by another writer makes this false.
            // isCurrent is asked again after the lookup, so a runtime that lapsed during it is
            // rejected.
            runtime.scope == latest.source.scope &&
                runtime.isCurrent() &&
                journal.records(latest.source.scope, latest.source.selectionId)
                    .singleOrNull { it.source.request.batchId == latest.source.request.batchId } == latest &&
                runtime.isCurrent()
        }

        // The first check stops writes on a stale record, and a null from replace means the
        // journal refused. The second check confirms nothing moved after the write. On a false
        // result, latest may already hold next.
        suspend fun save(next: Mr20SyncBatchRecord): Boolean {
            if (!stillCurrent()) return false
            latest = journal.replace(latest, next, runtime) ?: return false
            return stillCurrent()
        }

        // Runs before each network call. For example, attempts 2 becomes 3, and nextAttemptAtMs is
        // set from now() and a 60_000 ms offset. If the pass is cut off mid-call, the
        // nextAttemptAtMs gate holds later passes off until then.
        suspend fun markPending(): Boolean = save(
            latest.copy(
                attempts = latest.attempts + 1,
                nextAttemptAtMs = Mr20TimeEvidence.add(now(), 60_000),
                lastCode = "legacy_declaration_pending"
            )
        )

        // Yields the server batch only when it was fetched, matches the record's source and the
        // snapshot was saved. On failure the code is stored, with legacy_declaration_unavailable
        // as the fallback. An identity mismatch blocks the record, which sends it to the regular
        // delivery on a later pass.
        suspend fun read(): RecordingSyncBatch? {
            if (!markPending()) return null
            val result = transport.get(latest.source.request.batchId)
            if (!stillCurrent()) return null
            if (result !is Mr20SyncBatchRemote.Success) {
                val failure = result as Mr20SyncBatchRemote.Failure
                save(latest.copy(lastCode = failure.code ?: "legacy_declaration_unavailable"))
                return null
            }
            if (!Mr20SyncBatchRules.matches(latest.source, result.value)) {
                save(latest.copy(lastCode = "batch_identity_unverified", blocked = true))
                return null
            }
            return result.value.takeIf { save(latest.copy(server = it)) }
        }

        if (!stillCurrent()) return null
        // Such records are outside the legacy path and go straight to the regular delivery.
        if (latest.finish != null || latest.blocked || latest.createRejectedDisabled || !latest.createSent) {
            return Mr20SyncBatchDelivery(journal, transport, now).deliverOne(latest, runtime)
        }
        // Not yet due, so the record comes back unchanged without a journal write.
        if (latest.nextAttemptAtMs > now()) return latest
        // A timeout makes withTimeoutOrNull yield null, and so does a null from the block. In both
        // cases the record is returned only if it is still current.
        return withTimeoutOrNull(budgetMs) {
            val batch = read() ?: return@withTimeoutOrNull if (stillCurrent()) latest else null
            val remaining = batch.members.filter {
                it.sessionKey in latest.legacyFallback &&
                    it.state in setOf("awaiting_upload", "upload_failed")
            }
            // No legacy session is still waiting. Any withdrawal is marked obsolete, and
            // nextAttemptAtMs is reset to now so the regular delivery is not held back. The saved
            // record is then passed on.
            if (remaining.isEmpty()) {
                val withdrawal = latest.withdrawal?.copy(obsolete = true)
                val accepted = latest.copy(
                    lastCode = "legacy_target_accepted",
                    withdrawal = withdrawal,
                    nextAttemptAtMs = now()
                )
                if (!save(accepted)) return@withTimeoutOrNull null
                return@withTimeoutOrNull Mr20SyncBatchDelivery(
                    journal,
                    transport,
                    now
                ).deliverOne(latest, runtime)
            }
            val sessionKey = remaining.first().sessionKey
            // getValue throws if the manifests lack this session.
            val manifest = latest.source.manifests.getValue(sessionKey)
            // Without an uploaded segment that has a deviceFileKey, the pass ends without writing.
            val uploaded = manifest.segments.firstOrNull { it.state == "uploaded" }
                ?: return@withTimeoutOrNull latest
            val segment = uploaded.deviceFileKey
                ?: return@withTimeoutOrNull latest
            // sent is carried over, so a withdrawal sent on an earlier pass stays marked sent.
            val current = Mr20SyncBatchWithdrawal(
                sessionKey = sessionKey,
                deviceFileKey = segment,
                requestFingerprint = Mr20SyncBatchRouteGuard.fingerprint(manifest),
                sent = latest.withdrawal?.sent == true
            )
            // On a cancelled batch, only a withdrawal already sent is recorded as
            // server-cancelled.
            if (batch.state == "cancelled") {
                if (current.sent) {
                    if (!save(
                        latest.copy(
                            lastCode = "legacy_declaration_cancelled",
                            withdrawal = current.copy(serverCancelled = true)
                        )
                    )) return@withTimeoutOrNull null
                }
                return@withTimeoutOrNull latest
            }
            if (batch.sealed == true) {
                if (!save(
                    latest.copy(
                        lastCode = "legacy_declaration_closed",
                        withdrawal = current.copy(closedConflict = true)
                    )
                )) return@withTimeoutOrNull null
                return@withTimeoutOrNull latest
            }
            // sent is saved before the request, so a pass cut off after sending still shows that a
            // withdrawal went out.
            if (!save(latest.copy(withdrawal = current.copy(sent = true)))) {
                return@withTimeoutOrNull null
            }
            if (!markPending()) return@withTimeoutOrNull null
            val cancelled = transport.finish(
                latest.source.request.batchId,
                RecordingSyncBatchFinishRequest(null, true, null)
            )
            if (!stillCurrent()) return@withTimeoutOrNull null
            if (cancelled is Mr20SyncBatchRemote.Success &&
                Mr20SyncBatchRules.matches(latest.source, cancelled.value)
            ) {
                if (!save(
                    latest.copy(
                        server = cancelled.value,
                        lastCode = if (cancelled.value.state == "cancelled") {
                            "legacy_declaration_cancelled"
                        } else {
                            "legacy_cancel_unverified"
                        },
                        withdrawal = latest.withdrawal?.copy(
                            serverCancelled = cancelled.value.state == "cancelled"
                        )
                    )
                )) return@withTimeoutOrNull null
                return@withTimeoutOrNull latest
            }
            // A non-matching success or any failure other than HTTP 409 stores the failure code,
            // or legacy_cancel_unverified.
            if (cancelled !is Mr20SyncBatchRemote.Failure || cancelled.http != 409) {
                if (!save(
                    latest.copy(
                        lastCode = (cancelled as? Mr20SyncBatchRemote.Failure)?.code ?: "legacy_cancel_unverified"
                    )
                )) return@withTimeoutOrNull null
                return@withTimeoutOrNull latest
            }
            // A conflict means the batch moved on; re-read it to see whether the session was taken.
            val refreshed = read() ?: return@withTimeoutOrNull if (stillCurrent()) latest else null
            // accepted holds only if exactly one member has this key and acceptedMember approves
            // its state. Two members with the same key give null, and so false.
            val accepted = refreshed.members
                .singleOrNull { it.sessionKey == sessionKey }
                ?.state
                ?.let(Mr20SyncBatchRules::acceptedMember) == true
            if (!save(
                latest.copy(
                    lastCode = if (accepted) "legacy_target_accepted" else "legacy_declaration_closed",
                    withdrawal = latest.withdrawal?.copy(
                        serverCancelled = refreshed.state == "cancelled",
                        obsolete = accepted,
                        closedConflict = refreshed.sealed == true
                    )
                )
            )) return@withTimeoutOrNull null
            latest
        } ?: if (stillCurrent()) latest else null
    }
}
