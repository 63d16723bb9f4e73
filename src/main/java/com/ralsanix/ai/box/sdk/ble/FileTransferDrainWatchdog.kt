package com.ralsanix.ai.box.sdk.ble

/**
 * Tracks the owner-scoped liveness of the disk-append stage of a file transfer.
 * While received data is still waiting to be written, the ordinary ingress
 * heartbeat may be paused, but only for a finite time: host commits must strictly
 * advance and the interval between two successful writes may not exceed the
 * caller's limit. Ingress does not extend that interval; a slow or hung local
 * writer therefore cannot defeat the watchdog. Teardown is lock-protected and
 * idempotent, and invalidates stale lease references.
 */
internal class FileTransferDrainWatchdog {
    private var lease: FileTransferDrainLease? = null
    private var ingress = 0L
    private var consumed = 0L
    private var written = 0L
    private var lastWriteAt: Long? = null

    @Synchronized
    fun bind(connectionEpoch: Long, owner: Any): FileTransferDrainLease {
        // Rebinding drops all counters, so an older lease can no longer update state.
        clear()
        return FileTransferDrainLease(connectionEpoch, owner).also { lease = it }
    }

    @Synchronized
    fun clear(expected: FileTransferDrainLease? = null) {
        // An older lease cannot clear a newer binding; clearing with null is unconditional.
        if (expected != null && lease !== expected) return
        lease = null
        ingress = 0L
        consumed = 0L
        written = 0L
        lastWriteAt = null
    }

    /** Ingress is only counted; it cannot extend or reset the write deadline. */
    @Synchronized
    fun onIngress(connectionEpoch: Long, bytes: Int) {
        val current = lease ?: return
        // Bytes that would overflow the total are dropped, not clamped.
        if (current.connectionEpoch != connectionEpoch || bytes <= 0 || ingress > Long.MAX_VALUE - bytes) return
        ingress += bytes
    }

    @Synchronized
    fun onAppend(
        expected: FileTransferDrainLease,
        connectionEpoch: Long,
        consumedTotal: Long,
        writtenTotal: Long,
        elapsedMs: Long,
    ) {
        if (lease !== expected || expected.connectionEpoch != connectionEpoch) return
        // Consumed must strictly grow and stay within ingress; written may not fall or pass
        // consumed. A bad update is ignored.
        if (consumedTotal <= consumed || consumedTotal > ingress || writtenTotal < written || writtenTotal > consumedTotal || elapsedMs < 0L) {
            return
        }
        val previousWritten = written
        consumed = consumedTotal
        written = writtenTotal
        // Only a real increase in written bytes moves the deadline, and the clock may not go
        // backwards.
        if (writtenTotal > previousWritten && (lastWriteAt == null || elapsedMs >= lastWriteAt!!)) {
            lastWriteAt = elapsedMs
        }
    }

    @Synchronized
    fun isDraining(connectionEpoch: Long, elapsedMs: Long, maximumWriteSilenceMs: Long): Boolean {
        val owner = lease ?: return false
        // Before the first write, the transfer does not count as draining.
        val lastWriteAt = lastWriteAt ?: return false
        // Draining needs unconsumed ingress and a last write within the limit; e.g. last write
        // 1000, now 4000, limit 3000 is still draining.
        return owner.connectionEpoch == connectionEpoch &&
            ingress > consumed &&
            elapsedMs >= lastWriteAt &&
            elapsedMs - lastWriteAt <= maximumWriteSilenceMs
    }
}
