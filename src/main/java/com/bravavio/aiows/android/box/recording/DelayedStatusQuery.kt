/*
 * Waits two seconds after a session takeover, then queries the device's recording status, passing
 * whether authority is still pending.
 */
package com.bravavio.aiows.android.box.recording

import android.util.Log

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.box.device.BleDeviceManager

import kotlinx.coroutines.delay

internal suspend fun RecordingManager.delayedRecordingStatusQuery(
    bleDeviceManager: BleDeviceManager,
    expectedClient: BleClient,
    expectedEpoch: Long,
) {
    delay(2000L)
    // The gate rejects the query if the connection states, the client instance or the session
    // epoch changed during the wait.
    if (!RecordingSessionGate.acceptsDelayedStatusQuery(
            bleDeviceManager.connectionState.value,
            bleDeviceManager.activeDeviceConnectionState(),
            bleClient === expectedClient,
            expectedEpoch,
            expectedClient.currentSessionEpoch(),
        )
    ) {
        Log.i("RecordingManager", "连接已切换或会话代次已变化，丢弃过期录音状态查询")
        return
    }
    queryDeviceRecordingStatus(_recordingAuthorityPending.value)
}
