/*
 * Tracks recovery of recorded sync batches by reducing records to the earliest retry time for each
 * date and time zone window. A per-scope Scan then merges those summaries into a Snapshot that
 * tells the caller whether more work is needed and when. The Scan also holds the listed files, one
 * summary per file and the drain cursor. drainProgress updates that cursor and persists it through
 * the index, flagging a persistence failure instead of throwing. Around each suspending save,
 * checkCurrent aborts with CancellationException once the coroutine is cancelled or the runtime is
 * no longer current.
 */
package com.bravavio.aiows.android.box.filesync

import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex

internal class Mr20SyncBatchRecovery(
    private val journal: Mr20SyncBatchJournal,
    private val index: Mr20SyncBatchRecoveryIndex,
    private val deliver: suspend (Mr20SyncBatchRecord, Mr20SyncBatchRuntime) -> Mr20SyncBatchRecord,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val recordBudgetMs: Long = 5_000,
    private val elapsedMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val routePending: (Mr20SyncBatchRecord) -> Boolean = { false },
) {
    init {
        // A zero or negative per-record budget fails construction with IllegalArgumentException.
        require(recordBudgetMs > 0)
    }

    private val mutex = Mutex()
    private var scan: Scan? = null

    data class Window(val date: String, val timeZone: String)

    /** Result of one recovery scan over the sync batch files. */
    data class Snapshot(
        val scope: Mr20SyncBatchScope,
        val hydrated: Boolean,
        val readFailure: Boolean,
        val persistenceFailure: Boolean,
        val needsMore: Boolean,
        val earliestNext: Long?,
        val pendingWindows: Map<Window, Long>,
    )

    private data class Summary(
        val readable: Boolean,
        val pendingWindows: Map<Window, Long>,
    )

    private class Scan(val scope: Mr20SyncBatchScope) {
        var files: List<String> = emptyList()
        /**
         * Keyed by file name; a listed file with no entry here yet keeps the snapshot from
         * counting as hydrated.
         */
        val summaries: MutableMap<String, Summary> = linkedMapOf()
        var cursor: Mr20SyncBatchStore.Cursor? = null
        var cursorLoaded = false
        var cursorDirty = false
    }

    // Time left of the drain budget since startedAt.
    private fun drainRemaining(budget: Long, startedAt: Long): Long =
        budget - (elapsedMs() - startedAt).coerceAtLeast(0L)

    private suspend fun drainProgress(
        runtime: Mr20SyncBatchRuntime,
        scan: Scan,
        persistenceFailure: Ref.BooleanRef,
        cursor: Mr20SyncBatchStore.Cursor,
    ): Boolean {
        checkCurrent(runtime)
        // The cursor is kept in memory before the save, so progress survives a failed write;
        // cursorDirty then marks it as still needing persistence.
        scan.cursor = cursor
        scan.cursorLoaded = true
        return try {
            val saved = index.saveCursor(runtime.scope, cursor, runtime)
            checkCurrent(runtime)
            scan.cursorDirty = !saved
            if (!saved) persistenceFailure.element = true
            saved
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The runtime check runs even on failure, so a retired runtime throws instead of
            // changing the scan flags.
            checkCurrent(runtime)
            scan.cursorDirty = true
            persistenceFailure.element = true
            false
        }
    }

    // A blocked or disabled create is never pending.
    private fun pending(record: Mr20SyncBatchRecord): Boolean {
        if (record.blocked || record.createRejectedDisabled) return false
        // A record with no server state counts as pending, since null is never in TERMINAL; so
        // does a finish that was not acknowledged.
        return routePending(record) ||
            record.server?.state !in TERMINAL ||
            (record.finish != null && !record.finishAcknowledged)
    }

    private fun summarize(records: List<Mr20SyncBatchRecord>): Summary {
        val pendingWindows = linkedMapOf<Window, Long>()
        for (record in records) {
            if (!pending(record)) continue
            val request = record.source.request
            // Validate the window; both calls throw on malformed values.
            LocalDate.parse(request.date)
            ZoneId.of(request.timeZone)
            val window = Window(request.date, request.timeZone)
            // Keeps the earliest nextAttemptAtMs per window; for example, attempts at 9000 and
            // 4000 for the same date and zone give 4000.
            pendingWindows[window] = minOf(pendingWindows[window] ?: Long.MAX_VALUE, record.nextAttemptAtMs)
        }
        // readable is always true here, because a malformed window throws out of summarize
        // instead.
        return Summary(
            readable = true,
            pendingWindows = pendingWindows.toMap(),
        )
    }

    private fun snapshot(
        state: Scan,
        reconciliation: Boolean,
        persistence: Boolean,
    ): Snapshot {
        val pendingWindows = linkedMapOf<Window, Long>()
        state.summaries.values.forEach { summary ->
            summary.pendingWindows.forEach { (window, attempt) ->
                pendingWindows[window] = minOf(pendingWindows[window] ?: Long.MAX_VALUE, attempt)
            }
        }
        // A file whose summary is missing is not a read failure, but it still blocks hydration on
        // the next line.
        val readFailure = reconciliation ||
            state.files.any { state.summaries[it]?.readable == false }
        val hydrated = !readFailure && state.files.all { state.summaries[it]?.readable == true }
        val needsMore = !hydrated || persistence || pendingWindows.isNotEmpty()
        val current = now().coerceAtLeast(0)
        val ordinaryAttempt = pendingWindows.values.minOrNull()?.coerceAtLeast(current)
        // Saturating add: near Long.MAX_VALUE the cap becomes Long.MAX_VALUE instead of
        // overflowing.
        val lag = if (current > Long.MAX_VALUE - SYNC_CURSOR_MAX_LAG_MS) {
            Long.MAX_VALUE
        } else {
            current + SYNC_CURSOR_MAX_LAG_MS
        }
        // Unhydrated or unpersisted scans must retry within the lag cap: with now at 1000 and the
        // earliest window at 20000, earliestNext is 6000. A window already due at 500 is lifted to
        // 1000. When the scan is hydrated and nothing is pending, earliestNext is null.
        val earliest =
            if (!hydrated || persistence) {
                minOf(ordinaryAttempt ?: Long.MAX_VALUE, lag)
            } else {
                ordinaryAttempt
            }
        return Snapshot(
            scope = state.scope,
            hydrated = hydrated,
            readFailure = readFailure,
            persistenceFailure = persistence,
            needsMore = needsMore,
            earliestNext = earliest,
            pendingWindows = pendingWindows.mapValues { (_, attempt) -> attempt.coerceAtLeast(current) },
        )
    }

    private suspend fun checkCurrent(runtime: Mr20SyncBatchRuntime) {
        coroutineContext.ensureActive()
        if (!runtime.isCurrent()) {
            throw CancellationException("Recording batch recovery runtime retired")
        }
    }

    companion object {
        private const val RETRY_MS = 5_000L
        /**
         * Server states after which a record stops being pending on its own.
         */
        private val TERMINAL = setOf("ready", "completed_with_failures", "cancelled", "expired")
        private const val SYNC_CURSOR_MAX_LAG_MS = 5_000L
    }
}
