/*
 * Keeps the last recording reading together with its device session and turns it into a presence
 * state. observeAccepted encodes the flags as 0, 1 or 2 and passes them to observe, which stores
 * the pair only for the current session. resolve reads the pair back, and forProvisioning maps a
 * presence onto a busy snapshot.
 */
package com.bravavio.aiows.android.box.device

class DeviceRecordingPresenceStore {
    /**
     * Volatile, so a reading stored on one thread is seen by resolve on another.
     */
    @Volatile
    private var reading: Pair<DeviceSession, Int>? = null

    fun observe(source: DeviceSession?, current: DeviceSession?, value: Int): Boolean {
        if (source == null || source != current || value !in 0..2) return false
        val next = source to value
        // Returns false for a repeat of the stored pair, so true means the reading changed.
        if (reading == next) return false
        reading = next
        return true
    }

    /**
     * Records 0 for idle, 1 for recording and 2 for paused; a recording
     * reading whose pause state is unknown is ignored.
     */
    fun observeAccepted(
        source: DeviceSession?,
        current: DeviceSession?,
        recording: Boolean,
        paused: Boolean,
        pauseKnown: Boolean,
    ): Boolean {
        if (recording && !pauseKnown) return false
        // The paused flag is ignored when not recording: recording false with paused true stores
        // 0.
        val state = when {
            !recording -> 0
            paused -> 2
            else -> 1
        }
        return observe(source, current, state)
    }

    fun resolve(current: DeviceSession?, authorityPending: Boolean): DeviceRecordingPresence {
        if (current == null) return DeviceRecordingPresence.OFFLINE
        // A reading from an earlier session counts as none and gives CHECKING.
        val observed = reading?.takeIf { it.first == current }
        return when {
            observed == null || authorityPending -> DeviceRecordingPresence.CHECKING
            observed.second == 1 -> DeviceRecordingPresence.RECORDING
            observed.second == 2 -> DeviceRecordingPresence.PAUSED
            else -> DeviceRecordingPresence.IDLE
        }
    }

    companion object {
        /**
         * For OFFLINE, the positional copy keeps components 1, 4, 7 and 8 and sets the other five
         * to false; RECORDING leaves paused as it was, and IDLE returns the snapshot unchanged.
         */
        fun forProvisioning(
            snapshot: BackgroundConnectionPolicy.BusySnapshot,
            presence: DeviceRecordingPresence,
        ) = when (presence) {
            // Clears the device-bound busy flags while the device is offline.
            DeviceRecordingPresence.OFFLINE -> snapshot.copy(
                snapshot.component1(),
                false,
                false,
                snapshot.component4(),
                false,
                false,
                snapshot.component7(),
                snapshot.component8(),
                false,
            )
            DeviceRecordingPresence.CHECKING -> snapshot.copy(
                recording = false,
                paused = false,
                stopRecordingCheckPending = true,
            )
            DeviceRecordingPresence.RECORDING -> snapshot.copy(recording = true)
            DeviceRecordingPresence.PAUSED -> {
                snapshot.copy(recording = true, paused = true)
            }
            DeviceRecordingPresence.IDLE -> snapshot
        }
    }
}
