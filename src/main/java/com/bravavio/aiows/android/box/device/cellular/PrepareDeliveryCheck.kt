package com.bravavio.aiows.android.box.device.cellular

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.box.device.BleControlSession

import kotlinx.coroutines.channels.Channel

/**
 * True when the device is reachable and its identity has not drifted within the current BLE
 * session epoch.
 */
internal suspend fun BleCellularConfigTransport.prepareDeliveryCheck(
    ble: BleClient, signals: Channel<BleControlSession.Signal>, deviceMac: String
): Boolean {
    // The epoch is captured before the reachability check, so drift is judged against the session
    // as it was at entry.
    val epoch = ble.currentSessionEpoch()
    if (unreachableReason(deviceMac) != null) return false
    val drifted = identityDrifted(ble, deviceMac, epoch)
    return !drifted
}
