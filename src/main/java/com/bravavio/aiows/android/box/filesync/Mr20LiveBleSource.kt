/*
 * Holds one live BLE source for a file import. Control payloads are decoded as UTF-8 and filtered
 * into an unbounded queue. A single close releases the source, ends the queue and completes the
 * settled signal.
 */
package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel

class Mr20LiveBleSource(
    val identity: ImportTaskIdentity,
    val fileKey: String,
    val sessionEpoch: Long,
    private val current: () -> Boolean,
    private val release: () -> Unit,
    val fileSnapshot: ImportTaskFile? = null,
) : AutoCloseable {
    val settled = CompletableDeferred<Unit>()
    val controls = Channel<String>(Channel.UNLIMITED)
    @Volatile
    var hotspotOpened: Boolean = false
    @Volatile
    var failedWhileCurrent: Boolean = false
    @Volatile
    var preparationExitConfirmed: Boolean = true
    private val closed = AtomicBoolean(false)

    /**
     * Stays false after close, whatever the supplied check returns.
     */
    val isCurrent: Boolean get() = !closed.get() && current()

    fun onControl(payload: ByteArray) {
        val text = payload.toString(Charsets.UTF_8)
        // Only Wi-Fi replies and the STE reply the hotspot cleanup awaits are queued; others are
        // dropped.
        if (text.startsWith("YJJ_DEV&WIFI") || text.startsWith("YJJ_DEV&STE&")) {
            controls.trySend(text)
        }
    }

    override fun close() {
        // The atomic flag makes close idempotent, so release runs at most once.
        if (closed.compareAndSet(false, true)) {
            release()
            controls.close()
            settled.complete(Unit)
        }
    }
}
