/*
 * Makes sure the device is in NORMAL mode and idle before recording. It switches the mode if
 * needed and reads it back. Each failed step throws IllegalStateException with a user-facing
 * message.
 */
package com.bravavio.aiows.android.box.device.prodemo

object ProRecordingModeControl {
    const val UNAVAILABLE = "pro_recording_mode_unavailable"

    internal suspend fun requireNormal(control: ProAgentControl) {
        val mode = ProAgentControl.parseMode(control.mode())?.first
            ?: error("无法读取设备模式，请确认卡片连接及固件版本")
        check(mode != "UNKNOWN") { "设备模式未知，请刷新后重试" }
        val status = ProAgentControl.parseStatus(control.status())
        // A status that cannot be parsed (null) also fails this check.
        check(status?.busy == false) { "设备正在语音问答，请等播报结束后开始录音" }
        if (mode == "NORMAL") return
        val switched = ProAgentControl.parseMode(control.mode("NORMAL"))
        check(switched?.first == "NORMAL") { "设备未确认进入录音模式" }
        // Reads the mode again so that a change after the switch is caught.
        val current = ProAgentControl.parseMode(control.mode())
        check(current?.first == "NORMAL") { "设备模式已变化，请重新选择录音" }
    }
}
