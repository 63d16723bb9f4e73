/*
 * Polls every 300 ms. Selection is read again after the loop because the loop also ends on
 * disconnect or a transport epoch change.
 */
package com.bravavio.aiows.android.box.ota

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.box.device.DeviceSession
import kotlinx.coroutines.delay

/** 等待原链路断开或会话纪元变化，返回是否仍被选中。 */
internal suspend fun waitWhileLinked(
    ble: BleClient,
    original: DeviceSession,
    stillSelected: () -> Boolean,
): Boolean {
    while (
        ble.isConnected() &&
        ble.currentSessionEpoch() == original.transportEpoch &&
        stillSelected()
    ) delay(300)
    return stillSelected()
}
