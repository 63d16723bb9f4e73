/*
 * Resends a firmware version query once after a one-second delay, unless the captured session no
 * longer allows it. It then logs whether the write through the manager's Bluetooth client
 * succeeded.
 */
package com.bravavio.aiows.android.box.device

import android.util.Log

import kotlinx.coroutines.delay

internal class QueryFirmwareVersionOnceRetry(
    private val expected: DeviceSession?,
    private val manager: BleDeviceManager,
    private val command: ByteArray
) {
    suspend fun retry() {
        delay(1000)

        val session = expected
        // A null expected session skips this check and always goes on to write.
        if (session != null && !manager.cardProFirmwareQueryAllowed(session)) {
            return
        }

        Log.d("BleDeviceManager", "重试发送固件版本查询命令")
        Log.i("BLE_COMMUNICATION", "🔄 重试发送固件版本查询命令")
        // A missing client counts as a failed write.
        val success = manager.bleClient?.write(command) ?: false
        if (success) {
            Log.d("BleDeviceManager", "固件版本查询命令重试发送成功")
            Log.i("BLE_COMMUNICATION", "✅ 固件版本查询命令重试发送成功")
        } else {
            Log.w("BleDeviceManager", "固件版本查询命令重试发送失败")
            Log.e("BLE_COMMUNICATION", "❌ 固件版本查询命令重试发送失败")
        }
    }
}
