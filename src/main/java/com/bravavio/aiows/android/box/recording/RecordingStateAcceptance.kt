package com.bravavio.aiows.android.box.recording

import com.bravavio.aiows.android.box.device.DeviceSession

/** 录音状态的来源会话以及录音、暂停状态。 */
data class RecordingStateAcceptance(
    val sourceSession: DeviceSession?,
    val recording: Boolean,
    val paused: Boolean,
    val pauseKnown: Boolean,
)
