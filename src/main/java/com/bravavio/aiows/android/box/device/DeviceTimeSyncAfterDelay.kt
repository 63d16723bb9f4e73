/*
 * Calibrates device time after a delay that depends on device type, if the handshake task is still
 * valid.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.delay

internal suspend fun BleDeviceManager.syncDeviceTimeAfterDelay(
    activeProfile: DeviceProfile,
    handshakeIdentity: DeviceSessionIdentity?
) {
    // 握手后按设备类型等待一段时间再校准时间
    val delayMs = if (activeProfile.type == DeviceType.MR20) {
        900L
    } else {
        1300L
    }
    delay(delayMs)
    // Checked after waiting, so a handshake replaced during the delay skips calibration.
    if (!postHandshakeTaskStillValid("时间校准", handshakeIdentity)) return
    syncDeviceTime(handshakeIdentity)
}
