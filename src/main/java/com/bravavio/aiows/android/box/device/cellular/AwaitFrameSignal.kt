package com.bravavio.aiows.android.box.device.cellular

import com.bravavio.aiows.android.box.device.BleControlSession

import kotlinx.coroutines.channels.Channel

/**
 * Drains [signals] until [parse] accepts a frame, returning the accepted frame, or returns null
 * on a failed signal.
 *
 * Frames that [parse] rejects (returns null for) are skipped and the loop keeps reading.
 */
internal suspend fun awaitFrameSignal(
    signals: Channel<BleControlSession.Signal>,
    parse: (String) -> Any?
): Any? {
    // Loops until an accepted frame or a failure. With neither, it suspends indefinitely.
    while (true) {
        when (val signal = signals.receive()) {
            is BleControlSession.Signal.Notify -> parse(signal.text)?.let { return it }
            BleControlSession.Signal.Failed -> return null
        }
    }
}
