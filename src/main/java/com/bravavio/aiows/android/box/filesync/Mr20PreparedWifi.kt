/*
 * Pairs a network lease with at most one adopted socket; releaseLocalLease and abandon share the
 * closed flag, so whichever runs first tears down the socket and lease and the other returns at
 * once.
 */
package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.atomic.AtomicBoolean

class Mr20PreparedWifi(
    val lease: Mr20WifiNetworkLease,
    val lost: AtomicBoolean,
    private val releasePreparation: suspend () -> Unit,
) {
    var socket: Mr20WifiSocket? = null
        private set
    private val closed = AtomicBoolean(false)

    fun adoptSocket(ready: Mr20WifiSocket) {
        check(socket == null && !closed.get())
        socket = ready
    }

    /**
     * Returns false and keeps the socket reference if close throws; on success another socket can
     * be adopted while not yet closed.
     */
    fun closePreparedSocket(): Boolean =
        runCatching {
            socket?.close()
            socket = null
        }.isSuccess

    fun releaseLocalLease() {
        if (!closed.compareAndSet(false, true)) return
        var listSocketFailure: Throwable? = null
        try {
            socket?.close()
        } catch (failure: Throwable) {
            listSocketFailure = failure
        } finally {
            // If lease.close throws here, that exception replaces any saved socket failure.
            lease.close()
        }
        listSocketFailure?.let { throw it }
    }

    suspend fun abandon() {
        if (!closed.compareAndSet(false, true)) return
        var failure: Throwable? = null
        try {
            socket?.close()
        } catch (closeFailure: Throwable) {
            failure = closeFailure
        } finally {
            try {
                lease.close()
            } catch (releaseFailure: Throwable) {
                // A lease failure takes precedence over a socket failure.
                failure = releaseFailure
            }
        }
        // Runs after both closes even when they failed, before any saved failure is rethrown.
        releasePreparation()
        failure?.let { throw it }
    }
}
