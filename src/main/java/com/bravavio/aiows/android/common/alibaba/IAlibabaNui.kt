/*
 * Declares the engine contract. It covers lifecycle, meeting and dialog control, recording
 * control, state queries and access to the underlying AudioRecord.
 */
package com.bravavio.aiows.android.common.alibaba

import android.media.AudioRecord

/**
 * 阿里统一 ui 接口
 */
interface IAlibabaNui {
    fun launch()
    fun initialize()
    fun pretreatment()
    fun startRealtimeMeeting()
    fun stopDialog()
    fun release()
    fun isInitialized(): Boolean
    fun isRecording(): Boolean
    fun isPausing(): Boolean
    fun isStopping(): Boolean
    fun getCurrentTaskId(): String
    fun getAudioRecord(): AudioRecord
    fun pauseRecording()
    fun resumeRecording()
    fun startRecording()
    fun stopRecording()
    fun startDialog()
}
