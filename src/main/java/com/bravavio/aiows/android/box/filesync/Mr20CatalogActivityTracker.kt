/*
 * Counts catalog calls that are still open, so isActive reports whether any call has begun without
 * ending.
 */
package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.atomic.AtomicInteger

internal class Mr20CatalogActivityTracker {
    private val activeCalls = AtomicInteger(0)

    fun begin() {
        activeCalls.incrementAndGet()
    }

    fun end() {
        // An unmatched end throws IllegalStateException, yet the count stays decremented.
        check(activeCalls.decrementAndGet() >= 0) { "MR20 catalog activity underflow" }
    }

    val isActive: Boolean
        get() = activeCalls.get() > 0
}
