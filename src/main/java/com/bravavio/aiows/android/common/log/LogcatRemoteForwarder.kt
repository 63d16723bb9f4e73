package com.bravavio.aiows.android.common.log

import android.util.Log
import com.bravavio.aiows.android.common.privacy.DiagnosticsConsent
import com.bravavio.aiows.android.common.privacy.DiagnosticsLogcatWindow
import com.bravavio.aiows.android.common.privacy.EmasDiagnostics
import com.bravavio.aiows.android.common.utils.LogRedact
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.UUID

/**
 * Forwards this process's own logcat lines to EMAS diagnostics while the consent permit is current.
 * The logcat source is restarted with bounded exponential backoff, so a tear-down of the source
 * does not end forwarding for the rest of the process.
 */
object LogcatRemoteForwarder {

    private const val TAG = "LogcatRemoteFwd"

    private const val INITIAL_BACKOFF_MS = 1_000L
    /**
     * Upper bound on the restart delay; with doubling from 1s it is reached after six quick
     * failures (1, 2, 4, 8, 16, 32, then 60s).
     */
    private const val MAX_BACKOFF_MS = 60_000L
    private const val HEALTHY_RUN_MS = 60_000L  // ran at least this long => the backoff resets

    @Volatile
    private var started = false
    private val startLock = Any()

    @Volatile
    private var activePermit: DiagnosticsConsent.Permit? = null

    /** Fire-and-forget; safe to call repeatedly. */
    internal fun start(permit: DiagnosticsConsent.Permit) {
        if (!EmasDiagnostics.isCurrent(permit)) return
        synchronized(startLock) {
            // Same permit and already running means a pump thread exists; a different permit
            // replaces activePermit, so the old loop sees the mismatch and stops on its next
            // check.
            if (started && activePermit == permit) return
            // Set started=true under the lock BEFORE spawning, so a second start() can
            // never spawn a duplicate pump thread while the first thread is still starting up.
            activePermit = permit
            started = true
            Thread({ pumpLoop(permit) }, TAG).apply { isDaemon = true }.start()
        }
    }

    /**
     * Runs until the permit is replaced, withdrawn or no longer current; each pass restarts the
     * logcat source after a backoff sleep.
     */
    private fun pumpLoop(permit: DiagnosticsConsent.Permit) {
        var backoffMs = INITIAL_BACKOFF_MS
        try {
            while (started && activePermit == permit && EmasDiagnostics.isCurrent(permit)) {
                val startedAt = System.currentTimeMillis()
                // Measured wall time of this pump run; a clock jump can skew it, which only
                // changes the next delay.
                runCatching { pump(permit) }   // an exception just means "restart"; never propagate
                val ran = System.currentTimeMillis() - startedAt
                // A long-lived run means the source was healthy, so the next failure starts over
                // from 1s. A near-instant death (source briefly unavailable) keeps doubling, so we
                // never hot-spin the logcat process.
                backoffMs = if (ran >= HEALTHY_RUN_MS) INITIAL_BACKOFF_MS
                else (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
                runCatching { android.util.Log.w(TAG, "pump exited after ${ran}ms, restart in ${backoffMs}ms") }
                // An interrupt ends the sleep early and the loop simply re-checks its conditions.
                runCatching { Thread.sleep(backoffMs) }
            }
        } finally {
            // Only clear state if no newer permit took over; otherwise this would stop the newer
            // permit's pump from being tracked and let start() spawn a duplicate.
            synchronized(startLock) {
                if (activePermit == permit) {
                    started = false
                    activePermit = null
                }
            }
        }
    }

    /** Reads this process's own logcat via the `logcat` process. */
    private fun pump(permit: DiagnosticsConsent.Permit) {
        if (!EmasDiagnostics.isCurrent(permit)) return
        // A fresh id per run marks where this run's lines begin, logged below under the boundary
        // tag.
        val sessionId = java.util.UUID.randomUUID().toString()
        val window = DiagnosticsLogcatWindow(sessionId, permit.sinceMillis)
        val process = ProcessBuilder(
            "logcat", "--pid=${android.os.Process.myPid()}", "-v", "epoch", "*:I"
        ).redirectErrorStream(true).start()
        try {
            android.util.Log.i("SdkDiagBoundary", sessionId)
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                for (line in reader.lineSequence()) {
                    // Checked per line so withdrawing the permit stops forwarding without waiting
                    // for the stream to end.
                    if (!EmasDiagnostics.isCurrent(permit)) break
                    // A null from the window means the line is not forwarded, for example one
                    // outside this session.
                    val entry = window.receive(line) ?: continue
                    forward(entry, permit)
                }
            }
        } finally {
            // Runs on break, end of stream or exception, so no logcat child outlives its run.
            runCatching { process.destroy() }
        }
    }

    private fun forward(entry: DiagnosticsLogcatWindow.Entry, permit: DiagnosticsConsent.Permit) {
        val (level, tag, msg) = entry
        // Lowercased copy used only for the case-insensitive SDK checks; the exact-match checks
        // above use the raw tag.
        val t = tag.lowercase()
        // Drop OUR OWN diagnostic lines (anti-recursion + the backoff log itself).
        if (
            tag.startsWith("Apm") ||
            tag == TAG ||
            tag == "SdkDiagBoundary"
        ) return
        // Drop the SDKs' own internal chatter.
        if (t.contains("emas") || t.contains("tlog")) return
        // Redact the BODY before it leaves the process.
        val redactedMsg = if (msg.isNotEmpty()) {
            // On failure a placeholder is sent instead of the raw body, so unredacted text is
            // never forwarded.
            runCatching { LogRedact.redactBody(msg) }.getOrElse { "<redaction-failed>" }
        } else {
            msg
        }
        EmasDiagnostics.log(permit, level, tag, redactedMsg)
    }
}
