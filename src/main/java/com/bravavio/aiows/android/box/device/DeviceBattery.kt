package com.bravavio.aiows.android.box.device

/** Battery percentage, if known, and whether it is at or below the low threshold. */
data class DeviceBattery(
    val percent: Int?,
    val isLow: Boolean,
) {
    /**
     * Unknown percent gives an empty fill; e.g. 57 gives 0.57.
     */
    val fillFraction: Float
        get() = (percent ?: 0).coerceIn(0, DeviceBatteryDisplay.MAX_PERCENT) / 100f
}
