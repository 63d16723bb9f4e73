@file:JvmName("WifiBoostBatteryGateKt")

package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.BleDeviceManager

/**
 * Resolve the battery reading valid for the task being requested. A live
 * reading is preferred, but only if it belongs to the same device target; the
 * manager's current device info is the fallback.
 */
internal fun evaluateWifiBoostBattery(manager: BleDeviceManager, task: ImportTask): WifiBoostBatteryGate.Result {
    val runtime = manager.deviceRuntimeStatus.value
    // A live reading exists only when the runtime has both an identity and a live percent.
    val liveReading = runtime.identity?.let { identity ->
        runtime.liveBatteryPercent?.let { percent ->
            WifiBoostBatteryGate.Reading(
                deviceType = identity.deviceType,
                mac = identity.normalizedMac,
                percent = percent,
            )
        }
    }
    // The cached reading needs a battery level and a device address; if either is null, only the
    // live reading is considered.
    val cachedReading = manager.currentDevice.value?.let { device ->
        device.batteryLevel?.let { percent ->
            device.device?.address?.let { mac ->
                WifiBoostBatteryGate.Reading(
                    deviceType = device.deviceType,
                    mac = mac,
                    percent = percent,
                )
            }
        }
    }
    return WifiBoostBatteryGate.evaluate(
        task.deviceType,
        task.deviceMac,
        liveReading,
        cachedReading,
        HomeSyncProjection.PillThresholds.DEFAULT.wifiBoostMinBatteryPercent,
    )
}
