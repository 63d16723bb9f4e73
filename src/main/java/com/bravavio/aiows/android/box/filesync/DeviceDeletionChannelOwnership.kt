/*
 * Lets one caller at a time hold the deletion channel through an atomic flag, and runs a callback
 * when that hold is released.
 */
package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.atomic.AtomicBoolean

class DeviceDeletionChannelOwnership(
    private val onReleased: () -> Unit,
) {
    private val owned = AtomicBoolean(false)

    fun isOwned(): Boolean = owned.get()

    fun tryAcquire(): Boolean = owned.compareAndSet(false, true)

    fun release() {
        // Only the call that switches the flag from true to false runs onReleased, so a repeated
        // release or one with no hold does nothing.
        if (owned.getAndSet(false)) {
            onReleased()
        }
    }
}
