/*
 * Keeps at most one import attempt alive as a Ticket that holds a host, a CPU lease and an
 * activity deadline. request creates or reuses the ticket, ready confirms it by acquiring the CPU
 * lease, progress and activity push the deadline forward, and renew re-acquires the lease while
 * the deadline holds. A lapse, host loss or acquire failure retires the ticket: ready completes
 * false, lost completes and the lease is released. Ticket state is read and changed under the
 * instance lock.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

// 设备导入期间的运行租约：持有 CPU 租约，活动窗口内无进展或宿主丢失即撤销。
internal class DeviceImportRuntimeLease(
    private val nowMs: () -> Long
) {
    interface CpuLease {
        val isHeld: Boolean
        fun acquire(timeoutMs: Long)
        fun release()
    }

    // 一次导入尝试的租约状态；activeUntil 之前没有新的活动即视为失效。
    internal class Ticket internal constructor(
        val identity: ImportTaskIdentity
    ) {
        internal val ready: CompletableDeferred<Boolean> = CompletableDeferred()
        val lost: CompletableDeferred<Unit> = CompletableDeferred()
        internal var host: Any? = null
        internal var cpu: CpuLease? = null
        internal var activeUntil: Long = 0L
        internal var confirmed: Boolean = false
        internal var progress: Pair<Int, Float>? = null
        internal var received: Pair<String, Long>? = null
    }

    /**
     * The single live ticket; request replaces it and release clears it.
     */
    private var current: Ticket? = null

    // 同一 attempt 且未丢失时复用当前票据；同一 task 的可用租约由新票据接管。
    fun request(identity: ImportTaskIdentity): Ticket = synchronized(this) {
        // A same-attempt ticket is returned even before it is confirmed, so repeated calls share
        // one ready signal.
        val existing = current?.takeIf { it.identity.sameAttempt(identity) && !it.lost.isCompleted }
        if (existing != null) return existing
        val adopted = current
        val next = Ticket(identity).apply {
            activeUntil = nowMs() + ACTIVITY_WINDOW_MS
            // On handover the held lease moves to the new ticket; nulling adopted.cpu stops retire
            // below from releasing it, and the new ticket starts confirmed.
            if (adopted != null && adopted.identity.sameTask(identity) && usable(adopted)) {
                host = adopted.host
                cpu = adopted.cpu
                adopted.cpu = null
                confirmed = true
                ready.complete(true)
            }
        }
        // The old ticket is always retired, so its waiters see ready false and lost.
        adopted?.also(::retire)
        current = next
        next
    }

    suspend fun awaitReady(ticket: Ticket, timeoutMs: Long = READY_TIMEOUT_MS): Boolean {
        // A timeout gives null, which fails the == true check; the ticket must also still be
        // current and usable.
        return withTimeoutOrNull(timeoutMs) { ticket.ready.await() } == true && synchronized(this) { current === ticket && usable(ticket) }
    }

    // 获取 CPU 租约并确认当前票据；失败时释放传入的租约并撤销票据。
    fun ready(host: Any, cpu: CpuLease): Boolean = synchronized(this) {
        val it = current ?: return@synchronized false
        // An expired or lost ticket is retired, and the passed lease is never acquired.
        if (it.lost.isCompleted || nowMs() >= it.activeUntil) return@synchronized invalidate(it)
        try {
            cpu.acquire(CPU_TIMEOUT_MS)
            check(cpu.isHeld)
            // An older, different lease is released so only one stays held; the same instance is
            // kept.
            if (it.cpu !== cpu) it.cpu?.release()
            it.cpu = cpu
            it.host = host
            it.confirmed = true
            it.ready.complete(true)
            true
        } catch (e: Exception) {
            // Both an acquire exception and check's failure when isHeld is false land here.
            runCatching { cpu.release() }
            invalidate(it)
        }
    }

    val isRequested: Boolean get() = synchronized(this) { current != null }

    fun isReady(identity: ImportTaskIdentity): Boolean = synchronized(this) {
        current?.takeIf { it.identity.sameAttempt(identity) }?.let(::usable) == true
    }

    fun lost(identity: ImportTaskIdentity): CompletableDeferred<Unit> = synchronized(this) {
        current?.takeIf { it.identity.sameAttempt(identity) }?.lost ?: CompletableDeferred(Unit)
    }

    fun progress(status: FileSyncStatus) = synchronized(this) {
        val it = current ?: return@synchronized
        if (status.identity?.sameAttempt(it.identity) != true || it.lost.isCompleted) return@synchronized
        // When byte progress is present it alone decides; received 500 reported twice for the same
        // fileKey extends the deadline once.
        status.fileByteProgress?.let { p ->
            if (p.identity.sameAttempt(it.identity) && p.received >= 0) {
                val next = p.fileKey to p.received
                if (it.received != next) {
                    it.received = next
                    it.activeUntil = nowMs() + ACTIVITY_WINDOW_MS
                }
            }
            return@synchronized
        }
        // Repeats of the same (index, progress) pair do not extend the deadline.
        val next = status.currentFileIndex to status.progress
        if (it.progress != next) {
            it.progress = next
            it.activeUntil = nowMs() + ACTIVITY_WINDOW_MS
        }
    }

    /**
     * Extends the deadline on any signal from the current live attempt, with no change check.
     */
    fun activity(identity: ImportTaskIdentity) {
        synchronized(this) {
            current?.takeIf { it.identity.sameAttempt(identity) && !it.lost.isCompleted }?.let { it.activeUntil = nowMs() + ACTIVITY_WINDOW_MS }
        }
    }

    // 仅当前宿主可续期；续期失败或活动过期即撤销租约。
    fun renew(host: Any): Boolean = synchronized(this) {
        val it = current ?: return@synchronized false
        if (it.host !== host) return@synchronized false
        // The matching host whose ticket is unusable or past its deadline loses the ticket.
        if (!usable(it) || nowMs() >= it.activeUntil) return@synchronized invalidate(it)
        try {
            requireNotNull(it.cpu).acquire(CPU_TIMEOUT_MS)
            if (it.cpu?.isHeld == true) true else invalidate(it)
        } catch (e: Exception) {
            invalidate(it)
        }
    }

    fun hostLost(host: Any) {
        synchronized(this) {
            // A ticket whose host is still null is dropped by any host loss.
            val it = current?.takeIf { t -> t.host === host || t.host == null } ?: return@synchronized
            invalidate(it)
        }
    }

    /**
     * With no expected identity, whatever ticket is current is released.
     */
    fun release(expected: ImportTaskIdentity? = null): Boolean = synchronized(this) {
        val it = current ?: return@synchronized false
        if (expected != null && !it.identity.sameAttempt(expected)) return@synchronized false
        current = null
        retire(it)
        true
    }

    fun release(ticket: Ticket): Boolean = synchronized(this) {
        if (current !== ticket) return@synchronized false
        current = null
        retire(ticket)
        true
    }

    private fun usable(ticket: Ticket): Boolean {
        // All four conditions must hold; an exception from isHeld counts as not held.
        return !ticket.lost.isCompleted && ticket.confirmed && runCatching { ticket.cpu?.isHeld == true }.getOrDefault(false) && nowMs() < ticket.activeUntil
    }

    private fun invalidate(ticket: Ticket): Boolean {
        retire(ticket)
        return false
    }

    private fun retire(ticket: Ticket) {
        // complete does nothing on an already completed deferred, so retiring twice is harmless.
        ticket.ready.complete(false)
        ticket.lost.complete(Unit)
        runCatching { ticket.cpu?.release() }
        ticket.cpu = null
    }

    internal companion object {
        const val READY_TIMEOUT_MS = 5_000L
        /**
         * The lease timeout, 150 s, outlasts the 120 s activity window.
         */
        const val CPU_TIMEOUT_MS = 150_000L
        const val ACTIVITY_WINDOW_MS = 120_000L
        /**
         * 120_000 / 6 gives 20_000 ms, six checks per activity window.
         */
        const val CHECK_INTERVAL_MS = ACTIVITY_WINDOW_MS / 6
    }
}
