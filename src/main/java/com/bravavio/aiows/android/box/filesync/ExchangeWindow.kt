package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel

internal class ExchangeWindow {
    // Unlimited so no reply frame is dropped while the proof is waiting for its marker.
    val frames = Channel<String>(Channel.UNLIMITED)
    val dispatched = CompletableDeferred<Boolean>()
    val submitted = AtomicBoolean(false)

    /**
     * Completing dispatched with false wakes the dispatch wait, and closing frames ends the reply
     * loop. A second call does nothing, since both operations are idempotent.
     */
    fun close() {
        dispatched.complete(false)
        frames.close()
    }
}
