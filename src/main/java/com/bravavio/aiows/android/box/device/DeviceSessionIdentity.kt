/*
 * Value key for a session made of device type, MAC and epoch; build it through of so that MACs
 * differing only in case or surrounding spaces are equal.
 */
package com.bravavio.aiows.android.box.device

import java.util.Locale

data class DeviceSessionIdentity(
    val deviceType: DeviceType,
    val normalizedMac: String,
    val sessionEpoch: Long,
) {
    /**
     * Throws IllegalArgumentException for UNKNOWN type, blank MAC or negative epoch.
     */
    init {
        require(deviceType != DeviceType.UNKNOWN)
        require(normalizedMac.isNotBlank())
        require(sessionEpoch >= 0)
    }

    companion object {
        /**
         * Example: " aa:bb " becomes "AA:BB".
         */
        fun of(deviceType: DeviceType, mac: String, sessionEpoch: Long): DeviceSessionIdentity =
            DeviceSessionIdentity(
                deviceType = deviceType,
                normalizedMac = mac.trim().uppercase(Locale.US),
                sessionEpoch = sessionEpoch,
            )
    }
}
