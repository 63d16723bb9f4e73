/*
 * Callers report tracked commands through onCommandSubmitted, replies through onReply and a
 * confirmed file exit through onVerifiedFileExit, then query matches. A new epoch on submission
 * resets the request count and the APP&SHUT flag. Every submission clears both timestamps, so the
 * stop and status replies must follow the latest command.
 */
package com.ralsanix.ai.box.sdk.ble

/**
 * Turns a `MCU&SHUT` reply followed within [MAX_START_GAP_MS] by a `MCU&STA&`
 * reply into a positive preemption proof. Both replies must arrive after exactly
 * one tracked request in the same BLE epoch, with no `APP&SHUT` sent; other
 * replies never cross the gate.
 */
internal class CardRecordingPreemptionReceipt {
    private var epoch = -1L
    private var fileRequests = 0
    private var requestedAppShut = false
    private var stoppedAt = -1L
    private var recordingAt = -1L

    @Synchronized
    fun onCommandSubmitted(currentEpoch: Long, frame: ByteArray) {
        if (epoch != currentEpoch) {
            epoch = currentEpoch
            fileRequests = 0
            requestedAppShut = false
        }
        if (frame.contentEquals(APP_SHUT)) {
            requestedAppShut = true
        } else {
            fileRequests += 1
        }
        stoppedAt = -1L
        recordingAt = -1L
    }

    @Synchronized
    fun onReply(currentEpoch: Long, frame: ByteArray, nowMs: Long) {
        // Only frames of at least seven bytes with 'S' at index 4 are parsed, and the text ends at
        // the first NUL byte.
        if (epoch != currentEpoch || fileRequests != 1 || requestedAppShut || frame.size < 7 || frame[4] != 'S'.code.toByte()) return
        val command = String(frame, Charsets.UTF_8).substringBefore('\u0000')
        when {
            command == "MCU&SHUT" -> {
                stoppedAt = nowMs
                recordingAt = -1L
            }
            // A status reply needs more than one character after its last '&'. Example: a stop at
            // 1000 ms and a status at 2400 ms set recordingAt to 2400; a status at 2600 ms is
            // ignored.
            command.startsWith("MCU&STA&") && command.substringAfterLast('&').length > 1 -> {
                val stop = stoppedAt
                if (stop >= 0L && nowMs - stop in 0..MAX_START_GAP_MS) recordingAt = nowMs
            }
        }
    }

    @Synchronized
    fun onVerifiedFileExit(currentEpoch: Long) {
        if (epoch != currentEpoch) return
        fileRequests = 0
        stoppedAt = -1L
        recordingAt = -1L
    }

    /**
     * The proof expires 1500 ms after the status reply was recorded.
     */
    @Synchronized
    fun matches(currentEpoch: Long, nowMs: Long): Boolean =
        epoch == currentEpoch && fileRequests == 1 && !requestedAppShut && recordingAt >= 0L &&
            nowMs - recordingAt in 0..MAX_START_GAP_MS

    companion object {
        private val APP_SHUT = "APP&SHUT".toByteArray(Charsets.UTF_8)
        private const val MAX_START_GAP_MS: Long = 1_500L

        /**
         * Accepts frames starting with APP&U& or APP&C&, plus the exact APP&SHUT frame.
         */
        fun isTrackedCommand(frame: ByteArray): Boolean =
            frame.size >= 6 && frame[0] == 'A'.code.toByte() && frame[1] == 'P'.code.toByte() &&
                frame[2] == 'P'.code.toByte() && frame[3] == '&'.code.toByte() &&
                (((frame[5] == '&'.code.toByte()) && (frame[4] == 'U'.code.toByte() || frame[4] == 'C'.code.toByte())) || frame.contentEquals(APP_SHUT))
    }
}
