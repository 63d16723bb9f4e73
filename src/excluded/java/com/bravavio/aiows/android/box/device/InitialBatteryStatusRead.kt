/*
 * Reads the battery status once, only after awaitDeviceClockWindow returns true.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.box.device.clock.awaitDeviceClockWindow

internal suspend fun BleDeviceManager.queryInitialBatteryStatus(
    owner: String,
    connectionEpoch: AccountEpochGate.Snapshot,
    expectedSession: DeviceSession
) {
    // The first lambda checks that owner, epoch and session are still current; the second needs
    // the MR20 mutex unlocked and the status window open.
    if (awaitDeviceClockWindow(
            { isCurrent(owner, connectionEpoch, expectedSession) },
            { !mr20ModeMutex.isLocked && statusControlWindowOpen("初始电量补查") }
        )
    ) {
        queryBatteryStatusOnce()
    }
}
