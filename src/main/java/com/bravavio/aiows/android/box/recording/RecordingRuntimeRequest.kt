/*
 * Binds the release-then-query helper to one device session. The recording counts as current while
 * the manager's control session equals the expected one, recording is on and stopping is off. The
 * result is only logged.
 */
package com.bravavio.aiows.android.box.recording

import android.util.Log
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceSession

/** 文件通道释放后发送当前连接的 MR20 RT 查询。 */
internal class RecordingRuntimeRequest(
    private val reason: String,
    private val manager: BleDeviceManager,
    private val expectedSession: DeviceSession,
    private val recordingManager: RecordingManager,
) {
    /** 只会向到 await 时仍有效的会话发送一次 RT。 */
    suspend fun execute() {
        val sent = queryRecordingRuntimeAfterRelease(
            isCurrentRecording = {
                manager.currentDeviceControlSession() == expectedSession &&
                    recordingManager._isRecording.value &&
                    !recordingManager._isStopping.value
            },
            preempt = {
                recordingManager.preemptFileSyncForRecording("MR20 RT 查询前录音抢占")
            },
            awaitRelease = recordingManager::awaitFileSyncReleased,
            send = { manager.queryMr20RecordingRuntime() },
        )
        // sent is false if the recording was not current before or after the await, if release
        // failed, or if the query send returned false.
        Log.i(
            "RecordingManager",
            "MR20 文件通道释放后查询 RT($reason): sent=$sent",
        )
    }

}
