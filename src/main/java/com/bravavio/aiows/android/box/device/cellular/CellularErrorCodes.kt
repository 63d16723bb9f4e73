/*
 * Server error code strings. The compensation worker treats the first two as terminal.
 */
package com.bravavio.aiows.android.box.device.cellular

internal object CellularErrorCodes {
    const val DEVICE_NOT_FOUND: String = "DEVICE_NOT_FOUND"
    const val NOT_SUPPORTED: String = "DEVICE_CELLULAR_NOT_SUPPORTED"
    const val CONFIG_VERSION_AHEAD: String = "DEVICE_CONFIG_VERSION_AHEAD"
    const val UNAVAILABLE: String = "DEVICE_CELLULAR_UNAVAILABLE"
}
