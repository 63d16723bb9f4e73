/*
 * Passes each Bluetooth audio chunk to a listener and a shared flow, and while recording also
 * appends it raw to a file. startRecording opens the file and sets the flag that processAudioData
 * checks, and stopRecording clears it and closes the file. Errors go to the listener as messages
 * instead of being thrown.
 */
package com.ralsanix.ai.box.sdk.audio

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 音频流处理器
 * 负责接收蓝牙音频流并保存为文件
 */
class AudioStreamHandler {
    
    /**
     * With no replay, the extra capacity of 100 lets tryEmit queue chunks for slow collectors;
     * once the buffer is full, tryEmit returns false and that chunk is lost to the flow only.
     */
    private val _audioData = MutableSharedFlow<ByteArray>(extraBufferCapacity = 100)
    val audioData: SharedFlow<ByteArray> = _audioData.asSharedFlow()
    
    private var listener: Listener? = null
    private val audioBuffer = ByteArrayOutputStream()
    private var isRecording = false
    private var currentFile: File? = null
    private var fileOutputStream: FileOutputStream? = null
    
    interface Listener {
        fun onAudioDataReceived(data: ByteArray)
        fun onAudioFileSaved(file: File)
        fun onError(error: String)
    }
    
    fun setListener(l: Listener?) {
        listener = l
    }
    
    /**
     * 开始录音，创建音频文件
     */
    fun startRecording(outputDir: File, fileName: String = "recording_${System.currentTimeMillis()}.mp3") {
        // Any earlier file is closed and reported first, so opening a new one never leaves the old
        // stream open.
        stopRecording()
        
        try {
            currentFile = File(outputDir, fileName)
            // If a file with this name already exists, it is truncated.
            fileOutputStream = FileOutputStream(currentFile)
            isRecording = true
        } catch (e: Exception) {
            listener?.onError("启动录音失败: ${e.message}")
        }
    }
    
    /**
     * 停止录音，关闭文件
     */
    fun stopRecording() {
        isRecording = false
        try {
            fileOutputStream?.close()
            fileOutputStream = null
            
            // A recording with no bytes gets no onAudioFileSaved call, though the empty file stays
            // on disk.
            currentFile?.let { file ->
                if (file.exists() && file.length() > 0) {
                    listener?.onAudioFileSaved(file)
                }
            }
            currentFile = null
        } catch (e: Exception) {
            listener?.onError("停止录音失败: ${e.message}")
        }
    }
    
    /**
     * 处理从蓝牙接收到的音频数据
     */
    fun processAudioData(data: ByteArray) {
        // Empty chunks reach neither the listener, the flow nor the file.
        if (data.isEmpty()) return
        
        // 通知监听器收到音频数据
        listener?.onAudioDataReceived(data)
        
        // 发送到 SharedFlow
        _audioData.tryEmit(data)
        
        // 如果正在录音，写入文件
        if (isRecording) {
            try {
                // 直接写入原始数据
                fileOutputStream?.write(data)
                fileOutputStream?.flush()
            } catch (e: Exception) {
                // A failed write is reported, but recording goes on, so each later chunk may
                // report the error again.
                listener?.onError("写入音频数据失败: ${e.message}")
            }
        }
    }
    
    /**
     * 清空音频缓冲区
     */
    fun clearBuffer() {
        audioBuffer.reset()
    }
}
