/*
 * Collects byte counters and timings for one Wi-Fi transfer pipe and turns them into a snapshot
 * map. Reads are reported through the observer pair (started, then completed), appends through
 * appendStarted and appendFinished, and byte flow through released, consumed and written. Every
 * method is synchronized on the instance, so fields() can be read from another thread while
 * updates continue. Data reads and finished appends are also forwarded to the optional trace
 * recorder.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.filesync.lab.TransferTrace
import com.bravavio.aiows.android.box.filesync.lab.TransferTraceRecorder

internal class Mr20WifiPipeProbe(
    private val trace: TransferTraceRecorder? = TransferTrace.recorder,
    private val nowMs: () -> Long
) : Mr20WifiReadObserver {
    private var declared = 0L
    private var offset = 0L
    private var prefix = 0L
    private var wire = 0L
    private var released = 0L
    private var consumed = 0L
    private var written = 0L
    /**
     * Stays at -1 until the first read starts, which fields() uses to report readMs as -1.
     */
    private var readAt = -1L
    private var lastReadMs = 0L
    private var readPending = false
    private var readResult = "NONE"
    private var appendAt = -1L
    private var lastAppendMs = 0L
    private var appendPending = false
    private var lastWireAt = -1L

    @Synchronized fun metadata(declared: Long, offset: Long, prefix: Long) {
        this.declared = declared
        this.offset = offset
        this.prefix = prefix
    }
    @Synchronized override fun started() {
        readAt = nowMs()
        readPending = true
        readResult = "PENDING"
    }
    @Synchronized override fun completed(count: Int) {
        readPending = false
        // Clamped so a clock that steps backwards gives 0 ms rather than a negative duration.
        lastReadMs = (nowMs() - readAt).coerceAtLeast(0)
        // For example 512 gives DATA, 0 gives TIMEOUT, -1 gives EOF and -2 gives ERROR.
        readResult = when {
            count > 0 -> "DATA"
            count == 0 -> "TIMEOUT"
            count == -1 -> "EOF"
            else -> "ERROR"
        }
        // Only reads that return bytes advance wire and lastWireAt, so wireGapMs measures time
        // since bytes last arrived, not since the last read attempt.
        if (count > 0) {
            wire += count
            lastWireAt = nowMs()
            trace?.wifiRead(count)
        }
    }
    @Synchronized fun released(count: Int) { released += count }
    @Synchronized fun consumed(count: Int) { consumed += count }
    @Synchronized fun written(count: Int) { written += count }
    @Synchronized fun appendStarted() {
        appendAt = nowMs()
        appendPending = true
    }
    @Synchronized fun appendFinished() {
        lastAppendMs = (nowMs() - appendAt).coerceAtLeast(0)
        appendPending = false
        trace?.wifiAppend(lastAppendMs)
    }
    // Timings report -1 until the corresponding event has happened at least once.
    @Synchronized fun fields(): Map<String, Any?> {
        // One timestamp is shared by every duration in the snapshot, so they are consistent with
        // each other.
        val now = nowMs()
        return linkedMapOf(
            "declared" to declared,
            "offset" to offset,
            "prefix" to prefix,
            "wire" to wire,
            "released" to released,
            "consumed" to consumed,
            "written" to written,
            "queued" to (released - consumed).coerceAtLeast(0),
            "readPending" to readPending,
            "readMs" to if (readAt < 0L) -1L else if (readPending) (now - readAt).coerceAtLeast(0) else lastReadMs,
            "readResult" to readResult,
            "wireGapMs" to if (lastWireAt < 0L) -1L else (now - lastWireAt).coerceAtLeast(0),
            "appendPending" to appendPending,
            "appendMs" to if (appendAt < 0L) -1L else if (appendPending) (now - appendAt).coerceAtLeast(0) else lastAppendMs
        )
    }
}
