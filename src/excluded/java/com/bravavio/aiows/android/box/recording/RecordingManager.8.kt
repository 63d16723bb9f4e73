package com.bravavio.aiows.android.box.recording

import android.content.Context
import android.util.Log
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.connection.ConnectionManager
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import com.ralsanix.ai.box.sdk.realtime.RealtimeRecorder
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceSession
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

private const val TAG = "RecordingManager"

class RecordingManager private constructor(private val context: Context) {

    private val _isRecording = MutableStateFlow(false)

    private var realtimeRecorder: RealtimeRecorder? = null
    private var bleClient: BleClient? = null

    /**
     * 保存BLE连接管理器引用
     */
    private var connectionManager: ConnectionManager? = null

    /**
     * 录音控制绑定的设备会话快照。
     * 录音链路丢失或显式切换设备时清空。
     */
    private var recordingControlSession: DeviceSession? = null

    private val _isPaused = MutableStateFlow(false)

    // 🔥 录音时长管理
    private val _recordingDuration = MutableStateFlow(0L)
    private val _durationApproximate: MutableStateFlow<Boolean>
    private val _isStopping = MutableStateFlow(false) // 停录消息已发，等待 STO 回调
    private var recordingStartTime: Long = 0
    private var totalPausedDuration: Long = 0L
    private var pauseStartTime: Long = 0L

    private var connectionStatusQueryJob: Job? = null

    private var deferredRecordingStatusSession: DeviceSession? = null

    private var lastConfirmedDurationMs: Long = 0L

    private var stopConfirmJob: Job? = null

    private val coroutineScope: CoroutineScope

    // 停录后文件检查的等待窗口：置位期间消费者暂不启动新的文件传输
    private val _stopRecordingCheckPending = MutableStateFlow(false)
    private val stopCheckScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val stopCheckGeneration = AtomicLong(0L)
    private val stopCheckJob = AtomicReference<Job?>(null)

    // 录音权威「待确认」忙态
    private val _recordingAuthorityPending = MutableStateFlow(false)

    // 录音权威查询的状态跟踪与超时计时
    private val recordingAuthority = RecordingAuthorityTracker()
    private var recordingAuthorityTimeoutJob: Job? = null
    private val recordingAuthorityTimeoutMs: Long

    private val recordingAuthorityRetryGapMs: Long

    // 首页启动键的待起录忙态
    private val _homeStartPending = MutableStateFlow(false)
    private val stopRecordingCheckHandoffMs: Long

    /**
     * 检查设备是否已连接
     */
    fun isDeviceConnected(): Boolean {
        return bleClient != null
    }

    /**
     * 检查设备连接状态
     */
    fun getDeviceConnectionState(): String {
        return if (bleClient != null) {
            "已连接"
        } else {
            "未连接"
        }
    }

    /**
     * 获取当前录音文件路径
     */
    fun getCurrentRecordingFile(): File? {
        return realtimeRecorder?.getCurrentRecordingFile()
    }

    /**
     * 初始化文件同步协调器
     * 在BLE客户端可用时调用，为协调器设置BLE客户端引用
     */
    fun initializeFileSyncCoordinator() {
        Log.d(TAG, "初始化文件同步协调器")

        bleClient?.let { client ->
            // 初始化文件同步协调器
            getFileSyncCoordinator().initialize(client)

            Log.d(TAG, "文件同步协调器初始化完成")
        }
    }

    /**
     * 启动自动文件检查服务
     */
    fun startAutoFileCheck() {
        Log.d(TAG, "启动自动文件检查")
        getFileSyncCoordinator().startAutoFileCheck()
    }

    /**
     * 「停止录音」后异步检查设备未同步文件。
     *
     * 先等待文件同步的取消收尾完成，再确认活动设备与控制会话均未变化，
     * 才发起检查；检查发起后保留一段交接窗口再结束。
     */
    private fun scheduleStopRecordingFileCheck(reason: String) {
        // Raised before anything is scheduled, so consumers hold off new file transfers from this
        // call onward, even if the job below exits early.
        _stopRecordingCheckPending.value = true
        // 代际号：只有最新一次调度的完成回调才能清除忙态
        val generation = stopCheckGeneration.incrementAndGet()
        // 在协程调度前固化当前活动设备与控制会话
        val deviceManager = BleDeviceManager.getInstance(context)
        // Captured outside the coroutine so the checks after the delays compare against the device
        // and session that were current when stop was requested.
        val scheduledFor = deviceManager.activeDeviceRef.value
        val stopSession = deviceManager.currentDeviceControlSession()
        // 仅在确认仍是同一控制会话后置位
        var channelSettled = false
        // Any early return still runs the completion handler, which clears the busy flag; an
        // exception or cancellation does the same because the scope uses a SupervisorJob.
        val job = stopCheckScope.launch {
            delay(800L)
            // If the cancellation wind-down does not finish within 15000 ms, the check is dropped
            // rather than run on a channel that may still be busy.
            val settled = getFileSyncCoordinator().awaitCancellationSettled(15000L)
            if (!settled) {
                Log.w(TAG, "$reason：等取消收尾超时(15000ms)，放弃本次停录检查")
                return@launch
            }
            if (BleDeviceManager.getInstance(context).activeDeviceRef.value != scheduledFor) {
                Log.d(TAG, "$reason：活动设备已切换，跳过本次停录检查")
                return@launch
            }
            if (deviceManager.currentDeviceControlSession() != stopSession) {
                return@launch
            }
            // Set only after both the device and the control session are confirmed unchanged; the
            // settle callback gets false if the job ended before this point.
            channelSettled = true
            if (getFileSyncCoordinator().hasCardRecordingPause()) {
                return@launch
            }
            Log.d(TAG, "$reason，检查设备未同步文件")
            getFileSyncCoordinator().checkDeviceFilesAfterRecordingStop()
            // Keeps the busy flag raised for a handoff window after the check starts, so a
            // transfer is not started in the gap before the coordinator takes over.
            delay(stopRecordingCheckHandoffMs)
        }
        job.invokeOnCompletion {
            if (stopCheckGeneration.get() != generation) return@invokeOnCompletion
            _stopRecordingCheckPending.value = false
            // The settle callback is skipped when the control session has changed since
            // scheduling, so a stale result never reaches a new session.
            if (deviceManager.currentDeviceControlSession() == stopSession) {
                getFileSyncCoordinator().onRecordingStopCheckSettled(stopSession, channelSettled)
            }
            Log.d(TAG, "停录后文件检查已交接($reason),清除停录空窗忙态")
        }

        // The previous job is cancelled only after the new one is registered; its completion
        // handler then finds a newer generation and returns without touching the busy flag.
        val previous = stopCheckJob.getAndSet(job)
        previous?.cancel()
    }

    /**
     * 显式切换设备时，按录音链路丢失处理
     */
    internal fun retireForExplicitDeviceSwitch() {
        resetAfterRecordingLinkLoss("explicit device switch")
    }

    /**
     * 录音链路丢失后复位录音相关的会话、任务与状态
     */
    private fun resetAfterRecordingLinkLoss(reason: String) {
        // Every session, job, callback and state value tied to the lost link is dropped here, so
        // no late reply or timer acts on a device that is gone.
        recordingControlSession = null
        deferredRecordingStatusSession = null
        connectionStatusQueryJob?.cancel()
        connectionStatusQueryJob = null
        recordingAuthorityTimeoutJob?.cancel()
        recordingAuthorityTimeoutJob = null
        stopConfirmJob?.cancel()
        stopConfirmJob = null
        stopDurationUpdateTimer()
        invalidateBondAppModeRecovery()
        onPauseResumeLinkLost(reason)
        bleClient?.setRecordingTap(null)
        bleClient = null
        connectionManager = null
        realtimeRecorder?.let { recorder ->
            recorder.setListener(null)
            recorder.setRecordingStopCallback(null)
            recorder.release()
        }
        realtimeRecorder = null
        _isRecording.value = false
        _isPaused.value = false
        _isStopping.value = false
        _recordingDuration.value = 0L
        // After reset the duration is 0 but marked approximate, because the device's real
        // recording state is unknown until it is confirmed again.
        _durationApproximate.value = true
        recordingStartTime = 0L
        totalPausedDuration = 0L
        pauseStartTime = 0L
        lastConfirmedDurationMs = 0L
        _homeStartPending.value = false
        recordingAuthority.onDisconnected()
        _recordingAuthorityPending.value = false
    }

    private fun resolveRecordingAuthority(reason: String, resolution: RecordingAuthorityTracker.Resolution) {
        // An ambiguous reply keeps the deferred status session, so a later query can still resolve
        // the same pending state.
        if (resolution != RecordingAuthorityTracker.Resolution.AMBIGUOUS_KEEP_PENDING) {
            deferredRecordingStatusSession = null
        }
        when (resolution) {
            RecordingAuthorityTracker.Resolution.RESOLVED -> {
                recordingAuthorityTimeoutJob?.cancel()
                recordingAuthorityTimeoutJob = null
                _recordingAuthorityPending.value = false
                Log.w(TAG, "录音权威已确认($reason):清除「待确认」忙态")
            }

            RecordingAuthorityTracker.Resolution.ALREADY_RESOLVED -> {
                _recordingAuthorityPending.value = false
            }

            RecordingAuthorityTracker.Resolution.AMBIGUOUS_KEEP_PENDING -> {
                // The busy state stays set, so an unclear reply is never read as idle and never
                // allows a power-saving disconnect.
                Log.w(TAG, "录音权威应答有歧义($reason):保持「待确认」忙态,不允许后台省电断连")
            }
        }
    }

    private fun scheduleRecordingAuthorityTimeout() {
        // Only one timeout is ever armed; a new query replaces the previous timer.
        recordingAuthorityTimeoutJob?.cancel()
        recordingAuthorityTimeoutJob = coroutineScope.launch {
            delay(recordingAuthorityTimeoutMs)
            when (val action = recordingAuthority.onQueryTimeout()) {
                RecordingAuthorityTracker.TimeoutAction.RETRY -> {
                    Log.w(
                        TAG,
                        "录音权威查询超时,重试第 ${recordingAuthority.retries}/2 次(仍按「忙」处理,不当空闲)"
                    )
                    delay(recordingAuthorityRetryGapMs)
                    // A retry re-arms the timeout through the status query, so each attempt gets
                    // its own full window.
                    queryDeviceRecordingStatus(true)
                }

                // A timeout is never treated as idle; the state stays pending until the device
                // reports again or reconnects.
                RecordingAuthorityTracker.TimeoutAction.EXHAUSTED_KEEP_PENDING -> {
                    Log.w(
                        TAG,
                        "录音权威查询重试耗尽,保持「待确认」忙态(超时≠空闲);待设备下次上报 MCU&STE / MCU&STO 或重连后再收敛"
                    )
                }

                RecordingAuthorityTracker.TimeoutAction.IGNORED -> {
                    Log.d(TAG, "录音权威超时到期但已不在待确认态($action),忽略")
                }
            }
        }
    }

    /**
     * 手动切换到WiFi传输
     */
    fun switchToWifiTransfer() {
        Log.d(TAG, "切换到WiFi传输")
        getFileSyncCoordinator().switchToWifiTransfer()
    }

    /**
     * 处理MCU消息，用于文件同步
     */
    fun handleMcuMessageForFileSync(message: McuMessage, sourceSession: DeviceSession? = null) {
        getFileSyncCoordinator().handleMcuMessage(message, sourceSession)
    }

    /**
     * 清理文件同步协调器
     */
    fun cleanupFileSyncCoordinator() {
        Log.d(TAG, "清理文件同步协调器")
        getFileSyncCoordinator().cleanup()
    }

    companion object {
        @Volatile
        private var instance: RecordingManager? = null

        internal fun peekInstance(): RecordingManager? = instance

        fun getInstance(context: Context): RecordingManager {
            // Double-checked locking on the volatile instance; the application context is stored
            // so no Activity is kept alive.
            return instance ?: synchronized(this) {
                instance ?: RecordingManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
