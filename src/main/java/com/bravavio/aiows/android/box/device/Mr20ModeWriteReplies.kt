/*
 * Holds at most one armed mode write, keyed by session, so that a later reply can be matched
 * against it. Arming again replaces the earlier entry.
 */
package com.bravavio.aiows.android.box.device

internal class Mr20ModeWriteReplies<S> {
    private var pending: Pair<S, Mr20DeviceRecordingMode>? = null

    fun arm(session: S, mode: Mr20DeviceRecordingMode) {
        pending = session to mode
    }

    fun cancel(session: S, mode: Mr20DeviceRecordingMode) {
        if (pending == session to mode) pending = null
    }

    fun consumeChanged(session: S, mode: Mr20DeviceRecordingMode): Boolean {
        // A reply from a different session leaves the entry in place and returns false. A matching
        // session always clears it, and the result is true only if the reply carries the armed
        // mode.
        val current = pending.takeIf { it?.first == session } ?: return false
        pending = null
        return current.second == mode
    }
}
