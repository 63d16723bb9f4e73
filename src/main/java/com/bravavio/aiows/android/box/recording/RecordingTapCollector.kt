/*
 * Toggles the audio notify subscription as recording mode changes: true disables it, and false
 * re-subscribes it on the manager's current client.
 */
package com.bravavio.aiows.android.box.recording

import android.util.Log

import com.bravavio.aiows.android.box.device.BleDeviceManager

import kotlinx.coroutines.flow.FlowCollector

internal class RecordingTapCollector(
    private val manager: RecordingManager,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val ble = BleDeviceManager.getInstance(manager.context)
        // During OTA the subscription is left as it is, and this collector does not replay the
        // skipped change later.
        if (ble.isOtaInProgress()) {
            Log.d("RecordingManager", "OTA 进行中,跳过录音态 CCCD 订阅切换")
            return
        }
        if (value) {
            Log.d("RecordingManager", "进入录音态:取消订阅音频 notify 省设备电")
            manager.bleClient?.disableAudioNotify()
        } else {
            Log.d("RecordingManager", "离开录音态:重新订阅音频 notify(供后续 BLE 文件同步)")
            manager.bleClient?.reSubscribeAudioNotify()
        }
    }
}
