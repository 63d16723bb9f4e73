package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

/**
 * Pure policy for the Wi-Fi Boost battery precondition.
 *
 * A battery reading is only used when it belongs to the task's device (same
 * known type, same MAC ignoring case and surrounding blanks) and its percent
 * lies in 0..100. The live reading is preferred over the cached one.
 */
object WifiBoostBatteryGate {

    enum class Source {
        LIVE,
        CACHED,
        NONE,
    }

    sealed interface Decision {
        data object Allow : Decision

        data object BlockUnknownBattery : Decision

        data class BlockLowBattery(val percent: Int) : Decision
    }

    data class Reading(
        val deviceType: DeviceType,
        val mac: String,
        val percent: Int,
    )

    data class Result(
        val decision: Decision,
        val source: Source,
    )

    fun evaluate(
        taskDeviceType: DeviceType,
        taskDeviceMac: String,
        live: Reading?,
        cached: Reading?,
        minBatteryPercent: Int,
    ): Result {
        /**
         * A live reading for another device, or with an out-of-range percent, is skipped rather
         * than blocking, so the cached reading still gets a chance.
         */
        live?.takeIf { it.belongsTo(taskDeviceType, taskDeviceMac) }?.let {
            return Result(it.verdict(minBatteryPercent), Source.LIVE)
        }
        cached?.takeIf { it.belongsTo(taskDeviceType, taskDeviceMac) }?.let {
            return Result(it.verdict(minBatteryPercent), Source.CACHED)
        }
        /**
         * Neither reading qualifies, so the boost is blocked instead of being allowed on an
         * unknown battery level.
         */
        return Result(Decision.BlockUnknownBattery, Source.NONE)
    }

    /**
     * The threshold itself passes: with a minimum of 20, a reading of 20 allows and 19 blocks.
     */
    private fun Reading.verdict(minBatteryPercent: Int): Decision = if (percent < minBatteryPercent) {
        Decision.BlockLowBattery(percent)
    } else {
        Decision.Allow
    }

    /**
     * An UNKNOWN task type or a blank task MAC never matches, even when the reading carries the
     * same values.
     */
    private fun Reading.belongsTo(wantedType: DeviceType, wantedMac: String): Boolean = wantedType != DeviceType.UNKNOWN &&
        wantedMac.isNotBlank() &&
        deviceType == wantedType &&
        mac.trim().equals(wantedMac.trim(), ignoreCase = true) &&
        percent in 0..100
}
