/*
 * Waits after a successful handshake, longer for MR20 devices, then starts the recording manager's
 * automatic file check, but only if the session is still valid and no device initialization is
 * pending.
 */
package com.bravavio.aiows.android.box.device

internal suspend fun BleDeviceManager.runAutoFileCheckAfterHandshake(
    profile: DeviceProfile,
    identity: DeviceSessionIdentity
) {
    // MR20 等待更久再开始自动文件检查
    kotlinx.coroutines.delay(if (profile.type == DeviceType.MR20) 1800L else 500L)
    if (!postHandshakeTaskStillValid("自动文件检查", identity)) return
    if (hasPendingDeviceInitialization()) {
        return
    }
    android.util.Log.d("BleDeviceManager", "密钥验证成功，启动自动文件检查")
    // Any exception from starting the check is logged and not rethrown.
    try {
        com.bravavio.aiows.android.box.recording.RecordingManager
            .getInstance(context)
            .startAutoFileCheck()
    } catch (e: Exception) {
        android.util.Log.e("BleDeviceManager", "启动文件检查失败: ${e.message}")
    }
}
