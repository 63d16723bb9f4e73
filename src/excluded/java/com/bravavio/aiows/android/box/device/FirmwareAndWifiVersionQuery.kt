/*
 * Reads the firmware version after a 500 ms delay, then the WiFi version for some device types,
 * checking before each read that the handshake task is still valid.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.delay

internal suspend fun BleDeviceManager.queryFirmwareAndWifiVersions(
    activeProfile: DeviceProfile?,
    handshakeIdentity: DeviceSessionIdentity?
) {
    delay(500L)
    if (!postHandshakeTaskStillValid("固件版本查询", handshakeIdentity)) return
    queryFirmwareVersionOnce()

    // A null profile skips the WiFi read.
    if (activeProfile?.type == DeviceType.HERA_CLIP || activeProfile?.type == DeviceType.MR20) {
        // 两次版本读取之间留出间隔
        delay(300L)
        if (postHandshakeTaskStillValid("WiFi 版本查询", handshakeIdentity)) {
            queryWifiVersionOnce()
        }
    }
}
