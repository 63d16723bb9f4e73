/*
 * Drives one recording sync batch through a single delivery turn against the server: create or
 * reconcile the batch, read it back, then send a finish and check the server's answer. deliverOne
 * builds a Turn that holds the journal's copy of the record, a per-turn request budget, and a flag
 * for whether a GET snapshot was accepted this turn. Every state change goes through save, which
 * writes via Mr20SyncBatchJournal.replace only while the journal still holds exactly this record
 * and the runtime is current; losing that race ends the turn with null. Each request is journaled
 * before it is sent, so a request cut off mid-flight still leaves a counted attempt, a pending
 * lastCode and a later nextAttemptAtMs.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * now drives every schedule, httpBudget caps requests per turn, stepBudgetMs bounds each request,
 * and createAllowed can veto a create, which then defers the batch by five seconds instead of
 * sending.
 */
internal class Mr20SyncBatchDelivery(
    private val journal: Mr20SyncBatchJournal,
    private val transport: Mr20SyncBatchTransport,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val httpBudget: Int = 4,
    private val stepBudgetMs: Long = 8_000L,
    private val createAllowed: (Mr20SyncBatchRecord) -> Boolean = { true },
) {
    init {
        // A zero budget is allowed: the first call then only records batch_http_budget_exhausted
        // and the turn ends.
        require(httpBudget >= 0 && stepBudgetMs > 0L)
    }

    // Returns the record as last written while it is still the journal's entry, the unchanged
    // record when it is blocked or not yet due, or null once the runtime, coroutine or journal has
    // moved on.
    suspend fun deliverOne(
        expected: Mr20SyncBatchRecord,
        runtime: Mr20SyncBatchRuntime,
    ): Mr20SyncBatchRecord? = Turn(expected, runtime).run()

    private inner class Turn(
        expected: Mr20SyncBatchRecord,
        private val runtime: Mr20SyncBatchRuntime,
    ) {
        // Requests left in this turn; it drops only after the pre-request save has succeeded.
        private var remaining = httpBudget
        // Set once read has accepted a server snapshot in this turn, so run skips a second GET
        // before finishing.
        private var freshGet = false
        // The copy this turn last wrote or was given; replace compares against it, so it must
        // follow every successful write.
        private var record: Mr20SyncBatchRecord = expected

        // The journal must still hold exactly this record as the only entry for the batch.
        private suspend fun current(): Boolean {
            currentCoroutineContext().ensureActive()
            val source = record.source
            // isCurrent is checked before and after the journal read, so a runtime that goes stale
            // during the read also fails.
            return runtime.scope == source.scope &&
                runtime.isCurrent() &&
                journal.records(source.scope, source.selectionId)
                    .singleOrNull { sync ->
                        sync.source.request.batchId == source.request.batchId
                    } == record &&
                runtime.isCurrent()
        }

        private suspend fun save(next: Mr20SyncBatchRecord): Boolean {
            if (!current()) return false
            // replace returns null when the stored entry no longer equals record; the current()
            // check after it catches a runtime that went stale during the write.
            val written = journal.replace(record, next, runtime) ?: return false
            record = written
            return current()
        }

        // Used on every non-fatal exit so a caller never gets back a record that the journal has
        // since replaced.
        private suspend fun result(): Mr20SyncBatchRecord? = record.takeIf { _ -> current() }

        suspend fun run(): Mr20SyncBatchRecord? {
            if (!current()) return null
            // A parent split before create is returned as it is and sends nothing.
            if (record.partitionedBeforeCreate == true) return result()
            // Blocked, disabled or not-yet-due records are returned untouched without any request.
            if (record.blocked || record.createRejectedDisabled || now() < record.nextAttemptAtMs) {
                return record
            }
            // Nothing is left to do once a finish was acknowledged and the server reports a
            // terminal state.
            if (record.finishAcknowledged && record.server?.state in TERMINAL) return record
            // When no create was ever sent and the rules forbid one, the batch is closed locally:
            // a finish intent is derived from an empty acceptance set and the record is blocked,
            // with no request made.
            if (!record.createSent && !Mr20SyncBatchRules.mayCreate(record)) {
                val intent = Mr20SyncBatchRules.finishIntent(
                    record.copy(accepted = emptyMap(), noAudioSessionKeys = null),
                )
                if (!save(
                        record.copy(
                            finish = intent,
                            blocked = true,
                            lastCode = "batch_not_created_abandoned",
                        ),
                    )) return null
                return result()
            }
            // The intent is derived as if the server had reported nothing; if it already calls for
            // cancellation it is saved before any request, and from then on replace forbids
            // changing it.
            val intent = Mr20SyncBatchRules.finishIntent(
                record.copy(server = null, accepted = emptyMap(), noAudioSessionKeys = null),
            )
            if (record.finish == null && intent?.cancel == true) {
                if (!save(record.copy(finish = intent))) return null
            }
            if (!record.createSent) {
                // First contact: a failed create ends the turn, while a successful one has already
                // stored the server snapshot through accept.
                if (!create(true)) return result()
            } else {
                // The create went out in an earlier turn, so the batch is read back first.
                when (val get = read() ?: return result()) {
                    is Mr20SyncBatchRemote.Success -> Unit
                    is Mr20SyncBatchRemote.Failure -> {
                        if (!failure(get, fresh = true)) return null
                        // Only a 404 sync_batch_not_found means the batch does not exist, and then
                        // it is re-sent as reconcileCreate; any other failure has been recorded
                        // and ends the turn.
                        if (!(get.http == 404 && get.code == "sync_batch_not_found")) {
                            return result()
                        }
                        if (!create(false)) return result()
                    }
                }
            }
            // Re-checked because create and read may have saved a record that is now disabled or
            // already acknowledged.
            if (!current()) return null
            if (record.createRejectedDisabled || record.finishAcknowledged) return result()
            // A non-cancel finish needs a snapshot from this turn; a successful create does not
            // set freshGet, so a new batch is read once before finishing (create, get and finish
            // fit the default budget of 4).
            if (!freshGet && record.finish?.cancel != true) {
                when (val get = read() ?: return result()) {
                    is Mr20SyncBatchRemote.Success -> Unit
                    is Mr20SyncBatchRemote.Failure -> {
                        if (!failure(get, fresh = true)) return null
                        return result()
                    }
                }
            }
            val server = record.server
            // A saved finish wins; otherwise a batch the server reports cancelled or expired is
            // blocked with no finish sent, and otherwise an intent derived with the current
            // snapshot is saved before it is sent.
            val finish = when {
                record.finish != null -> record.finish!!
                server?.state in setOf("cancelled", "expired") -> {
                    if (!save(
                            record.copy(
                                blocked = true,
                                lastCode = "batch_${server?.state}",
                            ),
                        )) return null
                    return result()
                }
                else -> {
                    val intent = Mr20SyncBatchRules.finishIntent(
                        record.copy(accepted = emptyMap(), noAudioSessionKeys = null),
                    ) ?: return result()
                    if (!save(record.copy(finish = intent))) return null
                    requireNotNull(record.finish)
                }
            }
            // Like every call, the finish is first journaled as batch_finish_pending.
            when (val result = call("batch_finish_pending") {
                transport.finish(record.source.request.batchId, finish)
            } ?: return result()) {
                is Mr20SyncBatchRemote.Success -> {
                    // accept stores the returned snapshot and its retry time, so the save below
                    // starts from that record.
                    if (!accept(result.value)) return result()
                    val returned = result.value
                    val banked = finish.noAudioSessionKeys.orEmpty()
                    // A cancel is confirmed only by the cancelled state; otherwise the batch must
                    // be sealed and, when no-audio sessions were banked, list all of them, e.g.
                    // banked [a, b] with returned [a] is unverified.
                    val satisfied =
                        if (finish.cancel == true) returned.state == "cancelled"
                        else when {
                            returned.sealed != true -> false
                            banked.isEmpty() -> true
                            else -> returned.noAudioSessionKeys?.containsAll(banked) == true
                        }
                    // An unverified finish with banked no-audio keys is rescheduled after the
                    // backoff; one without banked keys is blocked instead.
                    if (!save(
                            record.copy(
                                finishAcknowledged = satisfied,
                                lastCode = if (satisfied) null else "batch_finish_unverified",
                                nextAttemptAtMs = if (satisfied || banked.isEmpty()) {
                                    record.nextAttemptAtMs
                                } else {
                                    maxOf(record.nextAttemptAtMs, after(backoff()))
                                },
                                blocked = !satisfied && banked.isEmpty(),
                            ),
                        )
                    ) return null
                    return result()
                }
                is Mr20SyncBatchRemote.Failure -> {
                    if (!failure(result, fresh = false)) return null
                    // Only a 409 sync_batch_closed or sync_batch_conflict leads on to the block
                    // below; other failures are already recorded and end the turn.
                    if (result.http != 409 ||
                        result.code !in setOf("sync_batch_closed", "sync_batch_conflict")
                    ) return result()
                    // A closed or conflicting batch is re-read before it is marked blocked.
                    when (val get = read() ?: return result()) {
                        is Mr20SyncBatchRemote.Success -> Unit
                        is Mr20SyncBatchRemote.Failure -> {
                            if (!failure(get, fresh = true)) return null
                            return result()
                        }
                    }
                    // The blocking code is the finish failure's, saved after the re-read refreshed
                    // the server snapshot.
                    if (!save(record.copy(blocked = true, lastCode = result.code))) return null
                    return result()
                }
            }
        }

        private suspend fun create(first: Boolean): Boolean {
            if (!current()) return false
            // A vetoed create is deferred five seconds from now, replacing any later schedule, and
            // counts as not created.
            if (!createAllowed(record)) {
                save(
                    record.copy(
                        nextAttemptAtMs = after(RETRY_MS),
                        lastCode = "batch_create_deferred",
                    ),
                )
                return false
            }
            // creating = true sets createSent in the pre-request save, so later turns read or
            // reconcile rather than create again even if this response is lost.
            when (val result = call("batch_create_pending", creating = true) {
                if (first) transport.create(record.source.request)
                else transport.reconcileCreate(record.source.request)
            } ?: return false) {
                is Mr20SyncBatchRemote.Success -> return accept(result.value)
                is Mr20SyncBatchRemote.Failure -> {
                    // Only a first create answered with 404 feature_disabled marks the batch
                    // disabled; createSent is already true from the pre-request save, as validate
                    // requires.
                    if (first && result.http == 404 && result.code == "feature_disabled") {
                        save(
                            record.copy(
                                createRejectedDisabled = true,
                                blocked = true,
                                lastCode = result.code,
                            ),
                        )
                        return false
                    }
                    if (!failure(result, fresh = false)) return false
                    // A 409 conflict is settled by reading the batch back: an accepted snapshot
                    // counts as a successful create.
                    if (result.http == 409 && result.code == "sync_batch_conflict") {
                        return when (val get = read()) {
                            is Mr20SyncBatchRemote.Success -> true
                            is Mr20SyncBatchRemote.Failure -> {
                                failure(get, fresh = true)
                                false
                            }
                            null -> false
                        }
                    }
                    // After a 429 with budget left, a reconcileCreate is sent without examining
                    // its response, and the 429 is recorded again, pushing the next attempt at
                    // least a minute out.
                    if (result.http == 429 && remaining > 0) {
                        call(result.code ?: "batch_rate_limited") {
                            transport.reconcileCreate(record.source.request)
                        }
                        if (current()) failure(result, fresh = false)
                    }
                    return false
                }
            }
        }

        private suspend fun read(): Mr20SyncBatchRemote<RecordingSyncBatch>? {
            // Failures go back to the caller to record; a success counts only once accept has
            // stored it, and an identity mismatch yields null.
            val result = call("batch_get_pending") { transport.get(record.source.request.batchId) } ?: return null
            if (result !is Mr20SyncBatchRemote.Success) return result
            if (!accept(result.value)) return null
            freshGet = true
            return result
        }

        private suspend fun accept(value: RecordingSyncBatch): Boolean {
            // A snapshot that does not match the local source blocks the batch with
            // batch_identity_unverified.
            if (!Mr20SyncBatchRules.matches(record.source, value)) {
                save(record.copy(lastCode = "batch_identity_unverified", blocked = true))
                return false
            }
            // The server's retryAfterSeconds sets the next attempt, clamped to 5 s to 5 min: 2 s
            // gives 5 000 ms, 600 s gives 300 000 ms, and none gives 5 000 ms. A server-side
            // creationRejected sets the sticky disabled flag and clears blocked.
            return save(
                record.copy(
                    server = value,
                    createRejectedDisabled = value.creationRejected == true || record.createRejectedDisabled,
                    nextAttemptAtMs = after(
                        value.retryAfterSeconds
                            ?.times(1_000L)
                            ?.coerceIn(RETRY_MS, MAX_RETRY_MS)
                            ?: RETRY_MS,
                    ),
                    lastCode = null,
                    blocked = if (value.creationRejected == true) false else record.blocked,
                ),
            )
        }

        private suspend fun failure(
            value: Mr20SyncBatchRemote.Failure,
            fresh: Boolean,
        ): Boolean {
            // A 429 waits at least a minute; with attempts 2 the backoff of 20 000 ms is raised to
            // 60 000 ms.
            val delay = if (value.http == 429) backoff().coerceAtLeast(RATE_RETRY_MS) else backoff()
            // The schedule only moves later, but blocked is recomputed rather than kept: any 400
            // sets it, as does feature_disabled on a fresh read or once attempts reach 8.
            return save(
                record.copy(
                    nextAttemptAtMs = maxOf(record.nextAttemptAtMs, after(delay)),
                    lastCode = value.code ?: value.http?.let { "batch_http_$it" }
                        ?: "batch_request_unavailable",
                    blocked = value.http == 400 ||
                        value.code == "feature_disabled" && (fresh || record.attempts >= 8),
                ),
            )
        }

        private suspend fun <T> call(
            code: String,
            creating: Boolean = false,
            operation: suspend () -> Mr20SyncBatchRemote<T>,
        ): Mr20SyncBatchRemote<T>? {
            if (!current()) return null
            // With the budget spent, the batch is deferred five seconds and nothing is sent.
            if (remaining == 0) {
                save(
                    record.copy(
                        nextAttemptAtMs = after(RETRY_MS),
                        lastCode = "batch_http_budget_exhausted",
                    ),
                )
                return null
            }
            // Write-ahead save of the attempt, the pending code and a backoff schedule; attempts
            // saturates at Int.MAX_VALUE, and backoff here still sees the old count.
            if (!save(
                    record.copy(
                        createSent = record.createSent || creating,
                        attempts = (record.attempts + 1L)
                            .coerceAtMost(Int.MAX_VALUE.toLong())
                            .toInt(),
                        nextAttemptAtMs = maxOf(record.nextAttemptAtMs, after(backoff())),
                        lastCode = code,
                    ),
                )) return null
            // Budget is spent only after the save succeeded.
            remaining -= 1
            if (!current()) return null
            // A timeout becomes batch_request_timeout and any other exception
            // batch_request_unavailable, while cancellation is rethrown so the coroutine still
            // stops.
            val result = try {
                withTimeoutOrNull(stepBudgetMs) { operation() }
                    ?: Mr20SyncBatchRemote.Failure(
                        http = null,
                        code = "batch_request_timeout",
                    )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                Mr20SyncBatchRemote.Failure(
                    http = null,
                    code = "batch_request_unavailable",
                )
            }
            // A response that arrives after the journal or runtime moved on is dropped.
            return result.takeIf { current() }
        }

        // 5 000 ms doubled once per attempt for at most six doublings, capped at 5 min: attempts 0
        // gives 5 000, 3 gives 40 000, 6 or more gives 320 000 capped to 300 000.
        private fun backoff(): Long =
            (RETRY_MS * (1 shl record.attempts.coerceIn(0, 6))).coerceAtMost(MAX_RETRY_MS)

        // now plus delay, with a negative clock treated as 0 and the sum saturating at
        // Long.MAX_VALUE instead of overflowing.
        private fun after(delay: Long): Long {
            val base = now().coerceAtLeast(0L)
            return if (base > Long.MAX_VALUE - delay) Long.MAX_VALUE else base + delay
        }
    }

    companion object {
        private const val RETRY_MS = 5_000L
        private const val RATE_RETRY_MS = 60_000L
        private const val MAX_RETRY_MS = 5 * 60_000L
        /**
         * Server states after which an acknowledged finish leaves nothing more to do.
         */
        private val TERMINAL = setOf("ready", "completed_with_failures", "cancelled", "expired")
    }
}
