/*
 * Maps API sync strings to states after trimming and lowercasing them. Null or unrecognised values
 * become UNKNOWN.
 */
package com.bravavio.aiows.android.box.device.cellular

/**
 * Cellular upload sync state as reported by the API.
 */
enum class CellularSyncState {
    OFF,
    ENABLING,
    ON,
    DISABLING,
    FAILED,
    UNKNOWN;

    /**
     * True for only two states: ENABLING and DISABLING.
     */
    val isPendingDeviceSync: Boolean
        get() = this == ENABLING || this == DISABLING

    companion object {
        fun fromApiValue(raw: String?): CellularSyncState = when (raw?.trim()?.lowercase()) {
            "off" -> OFF
            "enabling" -> ENABLING
            "on" -> ON
            "disabling" -> DISABLING
            "failed" -> FAILED
            else -> UNKNOWN
        }
    }
}
