package com.bravavio.aiows.android.box

/**
 * Latch that records the MAC of a device the backend has explicitly denied.
 * The denial lives in memory only and is cleared by [clearFor] or [reset].
 *
 * Thread-safe via `@Synchronized`.
 */
internal class DeviceBindingDenialGate {

    private var deniedMac: String? = null

    /**
     * Generation counter; bumped by [clearFor] / [reset] so an in-flight
     * `markDenied(mac, gen)` that captured an older value can detect that the
     * state changed underneath it and silently no-op.
     */
    private var generation: Int = 0

    /**
     * Current generation. Callers snapshot this before a long-running operation
     * and pass the captured value back into [markDenied]; if state changed in
     * between, the captured generation no longer matches and the write is rejected.
     */
    @Synchronized
    fun currentGeneration(): Int = generation

    /**
     * Mark [mac] as explicitly denied ONLY if [atGeneration] still matches the
     * current generation. Returns false when the generation is stale or the MAC
     * is null/blank.
     */
    @Synchronized
    fun markDenied(mac: String?, atGeneration: Int): Boolean {
        // A stale token is rejected before the MAC is checked, so a clear or reset in between
        // always wins.
        if (atGeneration != generation) return false
        val normalized = normalize(mac) ?: return false
        // Only one MAC is latched; marking another replaces it.
        deniedMac = normalized
        return true
    }

    @Synchronized
    fun isDenied(mac: String?): Boolean {
        val normalized = normalize(mac) ?: return false
        return deniedMac == normalized
    }

    /**
     * Clear the denial latch for [mac] and bump [generation] to invalidate
     * pre-captured [markDenied] tokens.
     */
    @Synchronized
    fun clearFor(mac: String?) {
        val normalized = normalize(mac)
        // A different or blank MAC leaves the latch set, yet generation still advances, so every
        // pending token is invalidated.
        if (normalized != null && deniedMac == normalized) {
            deniedMac = null
        }
        generation++
    }

    /**
     * Reset all state AND bump [generation] — invalidates any in-flight
     * markDenied token.
     */
    @Synchronized
    fun reset() {
        deniedMac = null
        generation++
    }

    /**
     * " aa:bb " and "AA:BB" match; null, empty or blank become null and never match.
     */
    private fun normalize(mac: String?): String? = mac?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }

    companion object {
        /**
         * Error code string that indicates the device was not found.
         */
        const val CODE_DEVICE_NOT_FOUND = "DEVICE_NOT_FOUND"

        /**
         * Returns true when the error code is [CODE_DEVICE_NOT_FOUND], or when no
         * error code is given and the HTTP status is 404.
         */
        fun isDeviceNotFound(errorCode: String?, httpStatus: Int?): Boolean =
            errorCode == CODE_DEVICE_NOT_FOUND || (errorCode == null && httpStatus == 404)
    }
}
