/*
 * Mirrors a device's recording session into a local file: MCU messages decide when a session
 * starts and stops, and audio chunks passed to processAudioData are appended to the open file only
 * while a session is active and not paused. Session state lives in mutable fields that
 * handleMcuMessage, processAudioData, the start and stop paths and release all read and change.
 * Each start opens a new timestamped file under the app's external files directory. Each stop
 * closes it, then notifies the Listener, the recordingEvents flow and the RecordingStopCallback
 * only when the file is non-empty, and deletes an empty one. release resets everything without
 * notifying anyone.
 */
package com.ralsanix.ai.box.sdk.realtime

import android.content.Context
import android.util.Log
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 实时录音器
 * 专门处理设备端实时录音同步，并通过监听器和事件流通知
 */
class RealtimeRecorder(private val context: Context) {
    
    // 实时录音文件目录 - 延迟初始化，仅在需要时创建
    private val recordingsDir by lazy {
        // The directory is created on first access, which is the first session start or a
        // getRecordingsDirectory call; the mkdirs result is not checked, so a missing directory
        // shows up later as the exception caught in startRealtimeRecording.
        val dir = File(context.getExternalFilesDir("audioFile"), "realtime_transcription")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        dir
    }
    
    // 录音状态
    private var isRealtimeRecording = false
    /**
     * currentFile and fileOutputStream are set together when a session starts and cleared together
     * by stop and release.
     */
    private var currentFile: File? = null
    private var fileOutputStream: FileOutputStream? = null
    
    // 设备录音状态
    private var isDeviceRecording = false

    // 是否已暂停录音
    private var isPaused = false
    
    // 录音统计
    private var recordingStartTime = 0L
    /**
     * Counts bytes written in the current session; it is reset on each start and reported in the
     * Stopped event.
     */
    private var receivedDataSize = 0L
    private var logWindowPacketCount = 0  // 当前统计窗口内的数据包计数
    private var lastDataLogTime = 0L  // 上次输出数据统计的时间
    
    // 事件流
    private val _recordingEvents = MutableSharedFlow<RecordingEvent>(
        replay = 0,
        extraBufferCapacity = 10
    )
    /**
     * tryEmit results are ignored everywhere, so once a collector is more than 10 events behind,
     * further events are dropped instead of suspending the recorder; with no collectors nothing is
     * kept.
     */
    val recordingEvents: SharedFlow<RecordingEvent> = _recordingEvents.asSharedFlow()
    
    // 监听器
    private var listener: Listener? = null
    
    // 录音停止回调，用于通知其他组件
    private var recordingStopCallback: RecordingStopCallback? = null
    
    /**
     * Only one listener is held; a new call replaces the old one and null clears it.
     */
    fun setListener(listener: Listener?) {
        this.listener = listener
    }
    
    fun setRecordingStopCallback(callback: RecordingStopCallback?) {
        recordingStopCallback = callback
    }
    
    /**
     * 录音停止回调接口
     */
    interface RecordingStopCallback {
        fun onRecordingStopped(fileName: String)
    }
    
    /**
     * 监听器接口
     */
    interface Listener {
        fun onRecordingStarted(fileName: String)
        fun onRecordingStopped(file: File)
        fun onRecordingError(error: String)
        fun onAudioDataReceived(dataSize: Int)
    }
    
    /**
     * 处理MCU消息
     * @param message MCU消息
     */
    fun handleMcuMessage(message: McuMessage) {
        Log.d(TAG, "收到MCU消息: ${message::class.simpleName}")
        
        // Status acts only on changes of the device state. For example, values 0, 1, 1, 0 start
        // one session on the first 1 and stop it on the final 0.
        when (message) {
            is McuMessage.Status -> {
                // status=1表示正在录音，其他值表示未录音
                val wasDeviceRecording = isDeviceRecording
                // Any value other than 1, such as 2, counts as not recording.
                isDeviceRecording = (message.value == 1)
                Log.d(TAG, "设备录音状态变化: ${if (isDeviceRecording) "录音中" else "未录音"} (状态值: ${message.value})")
                
                // 如果录音状态从停止变为开始，启动实时录音
                if (isDeviceRecording && !wasDeviceRecording) {
                    Log.d(TAG, "设备开始录音，启动实时录音同步")
                    startRealtimeRecording()
                } 
                // 如果录音状态从开始变为停止，停止实时录音
                else if (!isDeviceRecording && wasDeviceRecording) {
                    Log.d(TAG, "设备停止录音，停止实时录音同步")
                    stopRealtimeRecording()
                }
            }
            is McuMessage.StartFile -> {
                // StartFile命令成功，意味着录音已开始
                Log.d(TAG, "设备开始录音文件")
                // StartFile starts a session but leaves isDeviceRecording unchanged.
                if (!isRealtimeRecording) {
                    Log.d(TAG, "根据StartFile消息启动实时录音")
                    startRealtimeRecording()
                }
            }
            is McuMessage.RecordingRuntime -> {
                // 收到RecordingRuntime消息，意味着设备正在录音
                Log.d(TAG, "设备录音中: 已录${message.elapsedSeconds}s")
                // Setting the flag here means a later Status with a value other than 1 counts as a
                // change and stops the session.
                isDeviceRecording = true
                if (!isRealtimeRecording) {
                    Log.d(TAG, "根据RecordingRuntime消息启动实时录音")
                    startRealtimeRecording()
                }
            }
            is McuMessage.StopOk -> {
                // StopOk命令成功，意味着录音已停止
                Log.d(TAG, "设备停止录音 (StopOk)")
                if (isRealtimeRecording) {
                    stopRealtimeRecording()
                }
            }
            is McuMessage.PauseOk -> {
                Log.d(TAG, "设备暂停录音 (PauseOk)")
                // Pausing only makes processAudioData drop chunks; the file stays open and the
                // session continues.
                isPaused = true
            }
            is McuMessage.ResumeOk -> {
                Log.d(TAG, "设备继续录音 (ResumeOk)")
                // Pause state is not reset on stop, only when a new recording starts and in
                // release.
                isPaused = false
            }
            else -> {
                // 其他MCU消息不影响录音状态
                Log.d(TAG, "未处理的MCU消息类型: ${message::class.simpleName}")
            }
        }
    }

    /**
     * Does nothing when a session is already open, and it does not change isDeviceRecording.
     */
    fun startRecording() {
        Log.d(TAG, "手动开始实时录音")
        startRealtimeRecording()
    }
    
    /**
     * 处理实时音频数据（用于实时转写）
     * 只有在正常录音状态下才记录音频数据
     * @param data 音频数据
     */
    fun processAudioData(data: ByteArray) {
        // 如果数据为空，跳过处理
        if (data.isEmpty()) {
            Log.d(TAG, "跳过空音频数据")
            return
        }
        
        // 只有在实时录音状态下才记录音频数据
        if (!isRealtimeRecording) {
            Log.d(TAG, "跳过音频数据: isRealtimeRecording=$isRealtimeRecording, dataSize=${data.size}")
            return
        }

        // 如果已暂停录音，跳过处理
        if (isPaused) {
            Log.d(TAG, "录音已暂停，跳过音频数据: dataSize=${data.size}")
            return
        }
        
        try {
            // 写入文件
            fileOutputStream?.write(data)
            // Flushing after every chunk means the file on disk keeps up with what has been
            // received.
            fileOutputStream?.flush()
            
            receivedDataSize += data.size
            logWindowPacketCount++
            
            // 每隔1秒或每50包输出一次统计信息
            val currentTime = System.currentTimeMillis()
            // The first chunk after a start logs at once, because lastDataLogTime was reset to 0.
            // After that, a line is logged after 1000 ms or on the 50th chunk, whichever comes
            // first.
            if (currentTime - lastDataLogTime >= 1000 || logWindowPacketCount >= 50) {
                Log.d(TAG, "实时录音数据: 近${logWindowPacketCount}包, 总接收: ${receivedDataSize}字节")
                logWindowPacketCount = 0
                lastDataLogTime = currentTime
            }
            
            // If write throws, the byte count, the listener call and the event are all skipped for
            // that chunk, and the error goes only to the listener.
            listener?.onAudioDataReceived(data.size)
            
            // 发送数据接收事件
            _recordingEvents.tryEmit(RecordingEvent.DataReceived(data.size, receivedDataSize))
        } catch (e: Exception) {
            Log.e(TAG, "写入实时录音数据失败: exception=${e.javaClass.simpleName}")
            listener?.onRecordingError("写入实时录音数据失败: ${e.message}")
        }
    }
    
    /**
     * 开始实时录音
     */
    private fun startRealtimeRecording() {
        // This early return means repeated triggers (Status change, StartFile, RecordingRuntime,
        // manual start) open only one file per session.
        if (isRealtimeRecording) return
        
        try {
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(Date())
            // The name has one-second precision, and a FileOutputStream opened this way replaces
            // any existing file with the same name.
            val fileName = "box_record_$timestamp.mp3"
            currentFile = File(recordingsDir, fileName)
            // If opening fails, the flags below are not set, so audio keeps being skipped and the
            // next trigger tries again.
            fileOutputStream = FileOutputStream(currentFile)
            isRealtimeRecording = true
            isPaused = false
            receivedDataSize = 0L
            recordingStartTime = System.currentTimeMillis()
            logWindowPacketCount = 0  // 重置数据包计数
            lastDataLogTime = 0L      // 重置上次输出时间
            
            Log.d(TAG, "开始实时录音同步")
            listener?.onRecordingStarted(fileName)
            // currentFile was assigned just above, in this same try block.
            _recordingEvents.tryEmit(RecordingEvent.Started(currentFile!!))
        } catch (e: Exception) {
            Log.e(TAG, "启动实时录音失败: exception=${e.javaClass.simpleName}")
            listener?.onRecordingError("启动实时录音失败: ${e.message}")
        }
    }
    
    /**
     * 停止实时录音
     */
    private fun stopRealtimeRecording() {
        if (!isRealtimeRecording) return
        
        try {
            // If close throws, the catch runs while the stream and the recording flag are still
            // set, so a later stop tries again.
            fileOutputStream?.close()
            fileOutputStream = null
            
            val file = currentFile
            currentFile = null
            isRealtimeRecording = false
            
            // Measured from the start with the wall clock, so paused time is included.
            val duration = System.currentTimeMillis() - recordingStartTime
            Log.d(TAG, "停止实时录音同步: 时长=${duration}ms,大小=${receivedDataSize}B")
            
            // 检查文件是否有效，只有非空文件才通知回调
            if (file != null && file.exists() && file.length() > 0) {
                listener?.onRecordingStopped(file)
                _recordingEvents.tryEmit(RecordingEvent.Stopped(file, receivedDataSize, duration))
                
                // 通知录音停止回调
                recordingStopCallback?.onRecordingStopped(file.name)
                Log.d(TAG, "已通知录音停止回调: size=${file.length()}B")
            } else {
                Log.d(TAG, "实时录音文件为空(预期:实时流未订阅),清理空文件")
                // 删除空文件（实时录音场景下可能是正常的，因为实时流未订阅）
                file?.let {
                    if (it.exists() && it.length() == 0L) {
                        it.delete()
                        // 不通知onRecordingStopped，因为文件为空，避免后续逻辑使用无效音频
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "停止实时录音失败: exception=${e.javaClass.simpleName}")
            listener?.onRecordingError("停止实时录音失败: ${e.message}")
        }
    }
    
    /**
     * 停止实时录音(供外部调用)
     */
    fun stopRecording() {
        stopRealtimeRecording()
    }
    
    /**
     * 释放资源
     */
    fun release() {
        // The fields are cleared before closing, so the recorder is reset even if close throws.
        // Unlike stop, a kept file produces no listener call, event or callback.
        val stream = fileOutputStream
        val file = currentFile
        fileOutputStream = null
        currentFile = null
        isRealtimeRecording = false
        isDeviceRecording = false
        isPaused = false
        
        stream?.let {
            try {
                it.close()
            } catch (e: Exception) {
                Log.w(TAG, "释放实时录音文件流失败: exception=${e.javaClass.simpleName}")
            }
        }
        
        // 检查临时文件是否包含有效数据
        file?.let {
            // Empty files are deleted, while files that contain data stay on disk.
            if (it.exists() && it.length() == 0L) {
                it.delete()
                Log.d(TAG, "释放实时录音:已清理空文件")
            } else if (file != null) {
                Log.d(TAG, "释放实时录音:保留已写入文件 size=${file.length()}B")
            }
        }
    }
    
    /**
     * 获取录音文件目录
     */
    fun getRecordingsDirectory(): File = recordingsDir
    
    /**
     * 是否正在录音
     */
    fun isRecording(): Boolean = isRealtimeRecording
    
    /**
     * 获取当前录音文件
     */
    fun getCurrentRecordingFile(): File? = currentFile

    companion object {
        private const val TAG = "RealtimeRecorder"
    }
}
