package com.bravavio.aiows.android.box.device

import java.util.Locale

/** Keys for the last known battery state, per device type and MAC. */
object DeviceBatteryCacheKey {
    /**
     * MAC is trimmed and uppercased so differently formatted addresses share one key.
     */
    fun level(type: DeviceType, mac: String): String =
        "last_battery_level_${type.name}_${mac.trim().uppercase(Locale.US)}"

    fun charging(type: DeviceType, mac: String): String =
        "last_battery_charging_${type.name}_${mac.trim().uppercase(Locale.US)}"
}
