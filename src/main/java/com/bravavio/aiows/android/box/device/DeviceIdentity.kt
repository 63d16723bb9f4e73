/*
 * Derives a serial number from a MAC by stripping colons and dashes and uppercasing.
 */
package com.bravavio.aiows.android.box.device

import java.util.Locale

internal object DeviceIdentity {
    private val MAC_HEX = Regex("^[0-9A-F]{12}$")

    fun serialNumberFrom(mac: String?): String? {
        val normalized = mac
            ?.replace(":", "")
            ?.replace("-", "")
            ?.trim()
            ?.uppercase()
            .orEmpty()
        // Null unless exactly twelve hex digits remain, so "aa:bb:cc:dd:ee:ff" gives
        // "AABBCCDDEEFF", while null input becomes empty and fails.
        return normalized.takeIf(MAC_HEX::matches)
    }
}
