/*
 * Turns raw event frames from a device session into ProHeadsetFeedback, rejecting malformed frames
 * and dropping repeated or older events for that session. Because observe is synchronized,
 * concurrent callers read and update the session and last-event fields one at a time.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.box.device.DeviceSession

class ProHeadsetFeedbackTracker {
    private var session: DeviceSession? = null
    private var last: Event? = null

    @Synchronized fun observe(source: DeviceSession, frame: String): ProHeadsetFeedback? {
        val parts = frame.split('&')
        // Expected frame: MCU&EVT&HEADSET&<uptime>&<stage>&<reason>
        if (parts.size != 6 || parts.take(3) != listOf("MCU", "EVT", "HEADSET")) return null
        // A field that is negative, outside its range or not a number rejects the whole frame.
        val uptime = parts[3].toLongOrNull()?.takeIf { it >= 0 } ?: return null
        val stage = parts[4].toIntOrNull()?.takeIf { it in 0..7 } ?: return null
        val reason = parts[5].toIntOrNull()?.takeIf { it in 0..6 } ?: return null
        // Switching to a new session clears the last event, so uptimes from the new session are
        // not compared with the old one.
        if (session != source) {
            session = source
            last = null
        }
        val event = Event(uptime, stage, reason)
        // Drops exact duplicates and events older than the last accepted one.
        if (event == last || uptime < (last?.uptime ?: 0)) return null
        last = event
        return ProHeadsetFeedback(source, stage, reason)
    }

    private data class Event(val uptime: Long, val stage: Int, val reason: Int)
}
