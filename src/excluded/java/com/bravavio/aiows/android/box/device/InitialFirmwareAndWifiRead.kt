/*
 * Reads the firmware version and then the WiFi version after a 500 ms delay. Each read is gated
 * separately by awaitDeviceClockWindow, with the same currency and MR20 readiness checks.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.box.device.clock.awaitDeviceClockWindow

import kotlinx.coroutines.delay

internal suspend fun BleDeviceManager.queryInitialFirmwareAndWifi(
    owner: String,
    connectionEpoch: AccountEpochGate.Snapshot,
    expectedSession: DeviceSession
) {
    delay(500L)
    val firmwareClock = awaitDeviceClockWindow(
        { isCurrent(owner, connectionEpoch, expectedSession) },
        { !mr20ModeMutex.isLocked && mr20RecordingQueryWindowOpen() }
    )
    // A false result skips both reads.
    if (!firmwareClock) return
    queryFirmwareVersionOnce()

    // 两次版本读取之间留出间隔
    delay(300L)
    // Checked again after the gap; a false result skips only the WiFi read.
    if (awaitDeviceClockWindow(
            { isCurrent(owner, connectionEpoch, expectedSession) },
            { !mr20ModeMutex.isLocked && mr20RecordingQueryWindowOpen() }
        )
    ) {
        queryWifiVersionOnce()
    }
}
