/*
 * Drives the wait after reset. Each 600 ms pass may reconnect the original device, then reads the
 * revision once a successor session appears, and returns null once no longer selected.
 */
package com.bravavio.aiows.android.box.ota

import android.os.SystemClock
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.ConnectionState
import com.bravavio.aiows.android.box.device.DeviceSession
import kotlinx.coroutines.delay

/**
 * OTA 复位后轮询读取动作表版本号。
 *
 * 无会话且已断开时以约 3s 节流触发主动重连；出现同一设备、同一账号纪元的新会话后读取版本，失败则 600ms 后重试。
 */
internal suspend fun OtaController.pollActionsRevision(
    stillSelected: () -> Boolean,
    original: DeviceSession,
): String? {
    // Zero lets the first disconnected pass reconnect at once.
    var nextReconnectMs = 0L
    while (stillSelected()) {
        val current = bleDeviceManager.currentDeviceControlSession()
        val now = SystemClock.elapsedRealtime()
        if (current == null &&
            bleDeviceManager.connectionState.value == ConnectionState.DISCONNECTED &&
            now >= nextReconnectMs
        ) {
            // 无会话且已断开：节流重连原设备。
            bleDeviceManager.reconnectForActionsOta(original)
            nextReconnectMs = now + 3000L
        }
        // current != original excludes the pre-reset session. Matching ref and accountEpoch ties
        // the new session to the same device and account.
        if (current != null && current != original &&
            current.ref == original.ref &&
            current.accountEpoch == original.accountEpoch
        ) {
            val ble = bleDeviceManager.bleClient ?: return null
            emit(
                OtaStateMachine.Phase.VERIFYING,
                text(R.string.wifi_ota_verifying),
                OtaController.MessageKind.PROGRESS,
            )
            val rev = readActionsRevisionOnLink(ble)
            // Rechecking the session after the read discards a revision from a replaced session or
            // a deselected device, and polling continues.
            if (rev != null && bleDeviceManager.currentDeviceControlSession() == current && stillSelected()) {
                bleDeviceManager.acceptCardModeFirmwareFeedback(rev, current)
                return rev
            }
        }
        delay(600L)
    }
    return null
}
