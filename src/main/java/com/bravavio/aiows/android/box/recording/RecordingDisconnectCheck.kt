/*
 * Resets recording state after a disconnect only if the captured client and control session still
 * match the manager's current ones, so a stale callback leaves a newer link alone.
 */
package com.bravavio.aiows.android.box.recording

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.bravavio.aiows.android.box.device.DeviceSession

/** 断开回调后，确认触发它的旧链路仍然是当前会话再重置录音状态。 */
internal class RecordingDisconnectCheck(
    private val recordingManager: RecordingManager,
    private val sourceClient: BleClient?,
    private val sourceControlSession: DeviceSession?,
    private val reason: String,
) {
    fun execute() {
        // The client is compared by identity and the session by equality.
        if (recordingManager.bleClient !== sourceClient ||
            recordingManager.recordingControlSession != sourceControlSession
        ) {
            return
        }
        recordingManager.resetAfterRecordingLinkLoss(reason)
    }
}
