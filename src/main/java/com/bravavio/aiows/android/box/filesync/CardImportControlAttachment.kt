/*
 * Tracks the device session currently admitted for card import control. advance swaps in a
 * replacement only when the caller's previous session is still current and the replacement
 * qualifies as a card reconnect.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceSession

import java.util.concurrent.atomic.AtomicReference

internal class CardImportControlAttachment(initial: DeviceSession?) {
    private val admitted = AtomicReference<DeviceSession?>(initial)

    fun current(): DeviceSession? = admitted.get()

    /**
     * Returns false if another thread replaced the session first, because compareAndSet then
     * fails.
     */
    fun advance(previous: DeviceSession, replacement: DeviceSession): Boolean {
        val current = admitted.get()
        return current == previous &&
            WifiBoostCleanupPlanner.isCardReconnectCandidate(previous, replacement) &&
            admitted.compareAndSet(current, replacement)
    }
}
