package com.bravavio.aiows.android.box.recording

/**
 * Pause/resume needs MCU firmware T9 or later; any `V*` firmware also supports it.
 */
object RecordingCapability {

    const val MIN_PAUSE_RESUME_MCU_VERSION = 9

    /** Versions that are not `T<number>` are supported only when they are `V*` firmware. */
    fun supportsPauseResume(mcuVersion: String?): Boolean {
        // A parsable T version decides alone; only non-T strings fall through to the V check.
        parseMcuVersion(mcuVersion)?.let { return it >= MIN_PAUSE_RESUME_MCU_VERSION }
        return isSemverFirmware(mcuVersion)
    }

    /**
     * A missed stop can be recovered from a successful current reply while recording;
     * a paused state additionally needs firmware with a three-state card status.
     */
    internal fun canRecoverMissedStop(
        recordingStatus: Int,
        durableIdentityVerified: Boolean,
        appVisibleRecording: Boolean,
        appVisiblePaused: Boolean,
        heraClipFirmwareVersion: String?,
    ): Boolean = recordingStatus == 0 && durableIdentityVerified && appVisibleRecording &&
        (!appVisiblePaused || hasThreeStateCardStatus(heraClipFirmwareVersion))

    /** True for `V*` firmware with at least two numeric components and major version 2 or later. */
    internal fun hasThreeStateCardStatus(version: String?): Boolean {
        if (version == null || !isSemverFirmware(version)) return false
        // Drops the leading V; e.g. "V2.1" gives ["2","1"] and passes, "V1.9" fails.
        val components = version.trim().drop(1).split('.')
        if (components.size < 2 || components.any { it.toIntOrNull() == null }) return false
        // Components are already checked to be numbers, so the fallback 0 is never used.
        return (components.first().toIntOrNull() ?: 0) >= 2
    }

    /** True for a `V` followed by a digit and then only digits and dots, case-insensitive. */
    fun isSemverFirmware(raw: String?): Boolean {
        val trimmed = raw?.trim()?.uppercase() ?: return false
        if (trimmed.length < 2 || trimmed[0] != 'V') return false
        val body = trimmed.substring(1)
        // trimmed has at least two characters, so body is never empty and first() cannot throw.
        return body.first().isDigit() && body.all { it.isDigit() || it == '.' }
    }

    fun parseMcuVersion(raw: String?): Int? {
        val trimmed = raw?.trim()?.uppercase() ?: return null
        if (trimmed.length < 2 || trimmed[0] != 'T') return null
        // "T" followed by anything non-numeric, such as "T9a", yields null.
        return trimmed.substring(1).toIntOrNull()
    }
}
