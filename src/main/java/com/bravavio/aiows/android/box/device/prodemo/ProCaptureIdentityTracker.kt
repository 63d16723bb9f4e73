/*
 * Works out which file name and live wire id belong to the current recording by parsing raw device
 * status strings. begin() saves the previous capture's values and arms the recording flag.
 * observe() then accepts only values that differ from those seen before the command and from the
 * prior capture. A stop event or finish() disarms the flag. takeUpdate() hands out each changed
 * identity once. Every public method locks on the instance.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class ProCaptureIdentityTracker {
    private var identity = ProCaptureIdentity()
    /**
     * Last identity returned by takeUpdate; reset to null by begin so the new empty identity is
     * reported.
     */
    private var published: ProCaptureIdentity? = null
    private var lastUptime: Long? = null
    /**
     * File and wire seen while not recording; later offers of these are rejected as stale.
     */
    private var previousFile: String? = null
    private var previousWire: String? = null
    private var recordingCommand = false
    /**
     * Values from the capture before the last begin, kept across a capture that left a field null.
     */
    private var lastCaptureFile: String? = null
    private var lastCaptureWire: String? = null

    @Synchronized
    fun current(): ProCaptureIdentity = identity

    @Synchronized
    fun begin() {
        lastCaptureFile = identity.fileName ?: lastCaptureFile
        lastCaptureWire = identity.liveWireId ?: lastCaptureWire
        recordingCommand = true
        identity = ProCaptureIdentity()
        published = null
    }

    private fun acceptFile(name: String) {
        validFile(name)?.takeIf {
            // Rejects stale names, and once a file name is set rejects any other, so the first
            // accepted name sticks.
            it != previousFile && it != lastCaptureFile &&
                (identity.fileName == null || identity.fileName == it)
        }?.let { identity = identity.copy(fileName = it) }
    }

    fun takeUpdate(): ProCaptureIdentity? = synchronized(this) {
        // Structural equality, so an unchanged identity yields null and each change is delivered
        // once.
        if (published == identity) return null
        identity.also { published = it }
    }

    @Synchronized
    fun finish() {
        recordingCommand = false
    }

    @Synchronized
    fun observe(raw: String) {
        // Strips trailing NUL padding before splitting.
        val trimmed = raw.trimEnd('\u0000')
        val parts = trimmed.split('&')
        // Field counts must match exactly; for example "MCU&STA&a.mp3" gives three parts.
        if (parts.size == 11 && parts.take(3) == listOf("MCU", "UPLOAD", "FILE")) {
            if (!recordingCommand) previousFile = validFile(parts[3])
        } else if (parts.size == 13 && parts.take(3) == listOf("MCU", "UPLOAD", "LIVE")) {
            // After lowercasing, only a 32-character hex id is kept; anything else becomes null.
            val wire = parts[12].lowercase().takeIf { liveWire.matches(it) }
            if (!recordingCommand) {
                previousWire = wire
            } else if (
                wire != null &&
                wire != previousWire &&
                wire != lastCaptureWire &&
                parts[3] == "1"
            ) {
                identity = identity.copy(liveWireId = wire)
            }
        } else if (parts.size == 6 && parts.take(3) == listOf("MCU", "EVT", "REC")) {
            // A non-numeric uptime or one outside 0..0xffffffff discards the whole event.
            val uptime = parts[3].toLongOrNull()?.takeIf { it in 0L..0xffff_ffffL }
                ?: return
            // Uptime is a wrapping 32-bit counter; drop events that are not strictly newer.
            lastUptime?.let { previous ->
                val delta = (uptime - previous) and 0xffff_ffffL
                // Example: previous 0xfffffff0 and uptime 0x10 give delta 0x20, accepted; an equal
                // uptime gives 0 and a delta above 0x7fffffff counts as older, so both are
                // dropped.
                if (delta !in 1L..0x7fff_ffffL) return
            }
            lastUptime = uptime
            // Field "1" offers a file name while recording.
            if (recordingCommand && parts[4] == "1") acceptFile(parts[5])
            if (recordingCommand && parts[4] == "0") {
                val name = validFile(parts[5])
                // A stop naming a stale file is ignored and leaves the command armed, unless it
                // matches the accepted name.
                if (
                    name != null &&
                    (name == previousFile || name == lastCaptureFile) &&
                    name != identity.fileName
                ) return
                // Any other stop offers its name, then disarms, so later events no longer change
                // the identity.
                acceptFile(parts[5])
                recordingCommand = false
            }
        } else if (parts.size == 3 && parts.take(2) == listOf("MCU", "STA") &&
            recordingCommand
        ) acceptFile(parts[2])
    }

    private fun validFile(name: String): String? = name.takeIf { it.matches(capturePattern) }

    companion object {
        private val liveWire = Regex("[0-9a-f]{32}")
        /**
         * One alphanumeric character, then up to 127 more, then ".mp3".
         */
        private val capturePattern = Regex("[A-Za-z0-9][A-Za-z0-9_.-]{0,127}\\.mp3")
    }
}
