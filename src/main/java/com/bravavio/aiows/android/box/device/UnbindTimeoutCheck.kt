/*
 * Waits for the timeout, then handles it only if the same unbind is still in progress; a finished
 * or newer unbind is left alone.
 */
package com.bravavio.aiows.android.box.device

internal suspend fun BleDeviceManager.checkUnbindTimeout(
    timeout: Long,
    session: DeviceSession,
    startedAt: Long
) {
    kotlinx.coroutines.delay(timeout)
    // 只有同一次解绑（session 与开始时间一致）仍在进行时才按超时处理
    if (isUnbinding && unbindSession == session && unbindStartTime == startedAt) {
        android.util.Log.w("BleDeviceManager", "${unbindMode.label}超时，设备未确认")
        handleUnbindTimeout()
    }
}
