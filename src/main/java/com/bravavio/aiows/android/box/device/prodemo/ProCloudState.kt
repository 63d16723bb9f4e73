/*
 * Holds an immutable snapshot of session, transcript and audio-playback state; every field has a
 * default, so ProCloudState() gives the starting state with flags false, playedMs zero and
 * nullable fields null.
 */
package com.bravavio.aiows.android.box.device.prodemo

data class ProCloudState(
    val status: String = "等待设备实时会话",
    val text: String = "点击开始转写，文字会逐段显示在这里。",
    val audioStatus: String = "尚未连接音频",
    val canListen: Boolean = false,
    val listening: Boolean = false,
    val playedMs: Long = 0L,
    val meetingId: String? = null,
    val hasTranscript: Boolean = false,
    val fileName: String? = null,
    val incomplete: Boolean = false,
    val purpose: String? = null,
    val ended: Boolean = false,
    val notice: ProUiNotice? = null,
    val audioNotice: ProUiNotice? = null,
)
