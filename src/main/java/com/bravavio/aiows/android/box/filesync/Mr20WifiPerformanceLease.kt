/*
 * Wraps an optional Wi-Fi performance lock. available() creates and acquires it at most once, and
 * close() releases it at most once, and each then reports the current diagnostic fields through
 * report. Every method holds the same monitor, so report runs under it.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * Owns an optional Wi-Fi performance lock and reports its state through [report].
 */
internal class Mr20WifiPerformanceLease(
    private val sdkInt: Int = 0,
    private val createLock: () -> Mr20WifiPerformanceLock? = { null },
    private val report: (Map<String, Any>) -> Unit = {},
) : AutoCloseable {
    private val mutex = Any()
    private var owned: Mr20WifiPerformanceLock? = null
    private var requested = false
    private var acquired = false
    private var closed = false
    private var phase = "not_requested"

    fun available() = synchronized(mutex) {
        // After close, or after the first request, further calls do nothing, so no lock is created
        // once the lease is closed.
        if (closed || requested) return@synchronized
        requested = true
        phase = "uncontrolled"
        try {
            owned = createLock()
            owned?.let {
                it.acquire()
                acquired = it.isHeld
                // A lock that does not report held after acquire leaves the phase uncontrolled.
                phase = if (acquired) "held" else "uncontrolled"
            }
        } catch (_: Throwable) {
            // Lock failures leave the lease uncontrolled.
        }
        publishLocked()
    }

    fun diagnosticFields(): Map<String, Any> = synchronized(mutex) {
        // isHeld is read again on each call, and one that throws reports false.
        val held = runCatching { owned?.isHeld == true }.getOrDefault(false)
        mapOf(
            "wifiPerfRequested" to requested,
            "wifiPerfHeld" to held,
            "wifiPerfControlled" to (acquired && held && !closed),
            "wifiPerfEffectRestricted" to (sdkInt >= 34),
            "wifiPerfMode" to
                if (sdkInt >= 34) "LOW_LATENCY_PLATFORM_MAPPED" else "HIGH_PERF",
            "wifiPerfPhase" to phase,
        )
    }

    override fun close() {
        synchronized(mutex) {
            if (closed) return@synchronized
            closed = true
            val lock = owned
            phase = "released"
            try {
                // Releases when acquire succeeded, or when isHeld says held; an isHeld that throws
                // counts as held, so the release is still attempted.
                if (lock != null && (acquired || runCatching { lock.isHeld }.getOrDefault(true))) {
                    lock.release()
                }
            } catch (_: Throwable) {
                // The phase stays release_failed, and the lease still counts as closed.
                phase = "release_failed"
            }
            publishLocked()
        }
    }

    private fun publishLocked() {
        try {
            report(diagnosticFields())
        } catch (_: Throwable) {
            // Reporting failures are ignored.
        }
    }
}
