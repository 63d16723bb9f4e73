/*
 * After 10 seconds, expires the captured sync id in the tracker and saves the result only when the
 * tracker returns one.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.device.clock.DeviceClockContext
import kotlinx.coroutines.delay

internal suspend fun BleDeviceManager.expireClockSyncAfterDelay(captured: DeviceClockContext) {
    // 10 秒后仍未完成的时钟同步按过期保存
    delay(10000L)
    deviceClockTracker.expire(captured.request.clock_sync_id)?.let {
        saveDeviceClockResult(it)
    }
}
