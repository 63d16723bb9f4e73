package com.ralsanix.ai.box.sdk.realtime

import java.io.File

/**
 * 录音事件类型
 */
sealed class RecordingEvent {
    /**
     * 录音开始
     */
    data class Started(val file: File) : RecordingEvent()
    
    /**
     * 录音停止
     */
    data class Stopped(val file: File, val totalSize: Long, val duration: Long) : RecordingEvent()
    
    /**
     * 音频数据接收
     */
    data class DataReceived(val dataSize: Int, val totalSize: Long) : RecordingEvent()
    
    /**
     * 录音错误
     */
    data class Error(val message: String) : RecordingEvent()
}
