package com.bravavio.aiows.android.box.recording

import android.content.Context
import android.util.Log
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.connection.ConnectionManager
import com.ralsanix.ai.box.sdk.protocol.DeviceProtocol
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceRecordingControlAccess
import com.bravavio.aiows.android.box.device.DeviceRecordingControlPolicy
import com.bravavio.aiows.android.box.device.DeviceType
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class RecordingManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "RecordingManager"

        @Volatile
        private var instance: RecordingManager? = null

        /**
         * Returns the already-created instance without creating one,
         * or null if RecordingManager has not been created yet.
         */
        internal fun peekInstance(): RecordingManager? = instance

        fun getInstance(context: Context): RecordingManager {
            return instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads from both creating an
                // instance. The application context is stored so no activity is kept alive.
                instance ?: RecordingManager(context.applicationContext).also { instance = it }
            }
        }
    }

    // BleClient 实例
    private var bleClient: BleClient? = null
    // 连接管理器
    private var connectionManager: ConnectionManager? = null
    // 设备协议命令构建器
    private var deviceProtocol: DeviceProtocol = DeviceProtocol()

    // 可观察的录音状态
    private val _isRecording = MutableStateFlow(false)
    // 暂停状态
    private val _isPaused = MutableStateFlow(false)

    private val _stopFailedEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    // 录音时长（毫秒）
    private val _recordingDuration = MutableStateFlow(0L)

    // 停止录音进行中标志
    private val _isStopping = MutableStateFlow(false)
    // 录音开始时间（毫秒），用于计算实时时长
    private var recordingStartTime: Long = 0L
    // 暂停录音时的累计时长（毫秒）
    private var totalPausedDuration: Long = 0L
    // 时长是否为估算值
    private val _durationApproximate = MutableStateFlow(false)
    // 停止录音失败时记录的录音时长
    private var lastConfirmedDurationMs: Long = 0L
    // 实时时长更新协程Job
    private var durationUpdateJob: Job? = null
    // 实时时长更新协程作用域
    private val durationUpdateScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // 停止录音确认循环Job
    private var stopConfirmJob: Job? = null
    // 运行时状态查询Job
    private var mr20RuntimeQueryJob: Job? = null

    // 录音控制协程作用域
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * The initial value is read from the tracker's shared state, so observers created before any
     * callback fires still see a pending flag that is already set.
     */
    private val _recordingAuthorityPending =
        MutableStateFlow(RecordingAuthorityTracker.isPending())

    private val recordingAuthority = RecordingAuthorityTracker().apply {
        onRecordingPendingChanged = { _recordingAuthorityPending.value = it }
        onPresetPendingChanged = { AbnormalSideEffects.onPresetPendingChanged(it) }
        onRecordingConfirmed = { AbnormalSideEffects.clearPendingAnomalies() }
    }

    fun stopRecording(forceDeviceStop: Boolean = false) { // 用户主动请求停止录音
        // 当前设备不允许 App 主动启停录音时，直接拒绝停录请求。
        if (!recordingControlAccess().remoteStartStop) {
            Log.w(TAG, "当前设备未开放 App 主动停录，domain 层拒绝请求")
            return
        }
        if (!_isRecording.value && !forceDeviceStop) {
            Log.w(TAG, "当前未在录音")
            return
        } else if (!_isRecording.value) {
            // 本地状态未在录音但要求强制停录：先将本地置为录音中，再进入停录流程。
            Log.w(TAG, "本地未在录音,但用户已请求停录,强制进入设备停录闭环")
            // Forcing local state to "recording" lets the stop loop below run; its loop condition
            // needs _isRecording to be true. The duration is flagged approximate because the real
            // start time is unknown.
            _isRecording.value = true
            _isPaused.value = false
            _durationApproximate.value = true
            // Using now as the start time keeps calculateCurrentDuration off its zero-start guard;
            // the duration then counts only from this request.
            if (recordingStartTime == 0L) recordingStartTime = android.os.SystemClock.elapsedRealtime()
        }
        // This check comes after the forced state change, so a repeated forced stop still leaves
        // the local state marked as recording.
        if (_isStopping.value) {
            Log.d(TAG, "停止录音已在进行中,忽略重复请求")
            return
        }
        // Pending pause or resume waits and the runtime query are cancelled first so they cannot
        // change _isPaused or the recording state while the stop is in flight.
        cancelPauseResumeWait("用户请求停止录音")
        mr20RuntimeQueryJob?.cancel()
        _isPaused.value = false // 停录时清除暂停状态

        // 确保蓝牙已连接
        if (bleClient == null) {
            Log.e(TAG, "设备未连接，尝试重新获取BleClient")
            // 尝试重新获取 BleClient
            val bleManager = BleDeviceManager.getInstance(context)
            bleClient = bleManager.bleClient
            connectionManager = bleManager.connectionManager

            if (bleClient == null) {
                Log.e(TAG, "设备未连接，无法停止录音")
                // Emitting on the failure flow uses tryEmit with one spare buffer slot, so it
                // never suspends; with no collector the event is dropped.
                _stopFailedEvents.tryEmit(Unit)
                return
            }

            // 重新设置监听器
            setupBleClientListener()
        }

        Log.d(TAG, "请求设备停止录音")
        startStopConfirmLoop()
    }

    private fun recordingControlAccess(): DeviceRecordingControlAccess {
        val currentDevice = BleDeviceManager.getInstance(context).getCurrentDevice()
        val deviceType = currentDevice?.deviceType ?: DeviceType.UNKNOWN
        return DeviceRecordingControlPolicy.accessFor(deviceType)
    }

    private fun startStopConfirmLoop() {
        // 停录命令最多发送 3 次，每次间隔 800ms；仍在录音时发送 APP&STE 复核设备状态后再判定失败。
        // 失败处理只针对发起本轮停录时的设备会话。
        val requestSession = BleDeviceManager.getInstance(context).currentDeviceControlSession()
        stopConfirmJob?.cancel()
        _isStopping.value = true
        stopConfirmJob = coroutineScope.launch {
            var confirmed = false
            try {
                var attemptCount = 0
                // The loop ends as soon as a StopOk elsewhere sets _isRecording to false, so the
                // number of sends ranges from one to three. Total wait is at most 3 × 800 ms plus
                // 800 ms for the recheck, about 3.2 s.
                while (isActive && _isRecording.value && attemptCount < 3) {
                    attemptCount += 1
                    Log.d(TAG, "发送停止录音命令(第 $attemptCount/3 次)")
                    sendStopRecordingCommand()
                    delay(800L)
                }

                // 重发 3 次后仍在录音：先查询设备真实状态，再决定是否判定失败
                if (_isRecording.value) {
                    Log.w(TAG, "停止录音重发 3 次仍未收到 StopOk,发送 APP&STE 复核设备真实状态")
                    queryDeviceRecordingStatus(true)
                    delay(800L)
                    // 二次确认：复核后 _isRecording 仍是 true 才真正判失败
                    if (_isRecording.value) {
                        Log.e(TAG, "复核后设备仍在录音,停止失败")
                        confirmed = true
                    }
                }
            } finally {
                // 仅当本 job 仍是当前轮时才重置 _isStopping,避免覆盖新一轮已置 true 的状态。
                if (coroutineContext[Job] === stopConfirmJob) {
                    _isStopping.value = false
                }
            }
            // The failure path runs only when the device still reports recording after the
            // recheck, the job was not cancelled, and the device control session is unchanged
            // since the loop began, so a stop that fails on one device never marks a reconnected
            // or different device as failed.
            if (confirmed && isActive &&
                BleDeviceManager.getInstance(context).currentDeviceControlSession() == requestSession) {
                // The duration is saved before the timer stops, keeping the last value shown.
                lastConfirmedDurationMs = _recordingDuration.value
                // After a failed stop the app no longer trusts its own recording state until the
                // device confirms a command.
                recordingAuthority.requireCommandConfirmation()
                _recordingAuthorityPending.value = true
                stopDurationUpdateTimer()
                refreshRecordingStatusFromDevice()
                _stopFailedEvents.tryEmit(Unit)
                emitControlFailure(requestSession, RecordingControlAction.STOP)
            }
        }
    }

    fun refreshRecordingStatusFromDevice() {
        queryDeviceRecordingStatus(true)
    }

    /** 发送开始录音命令 */
    private fun sendStartRecordingCommand(): Boolean {
        return try {
            val command = deviceProtocol.buildStartRecord()
            val success = bleClient?.write(command) ?: false
            if (success) {
                Log.d(TAG, "发送开始录音命令到设备: ${String(command)}")
                true
            } else {
                Log.e(TAG, "发送开始录音命令失败")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送开始录音命令失败", e)
            false
        }
    }

    /** 发送暂停录音命令 */
    private fun sendPauseRecordingCommand(): Boolean {
        return try {
            val command = deviceProtocol.buildPauseRecord()
            val success = bleClient?.write(command) ?: false
            if (success) {
                Log.d(TAG, "发送暂停录音命令到设备: ${String(command)}")
                true
            } else {
                Log.e(TAG, "发送暂停录音命令失败")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送暂停录音命令失败", e)
            false
        }
    }

    /** 发送继续录音命令 */
    private fun sendResumeRecordingCommand(): Boolean {
        return try {
            val command = deviceProtocol.buildResumeRecord()
            val success = bleClient?.write(command) ?: false
            if (success) {
                Log.d(TAG, "发送继续录音命令到设备: ${String(command)}")
                true
            } else {
                Log.e(TAG, "发送继续录音命令失败")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送继续录音命令失败", e)
            false
        }
    }

    /** 发送停止录音命令到设备 */
    private fun sendStopRecordingCommand() {
        try {
            val command = deviceProtocol.buildStopRecord()

            val success = bleClient?.write(command) ?: false
            if (success) {
                Log.d(TAG, "发送停止录音命令到设备: ${String(command)}")
            } else {
                Log.e(TAG, "发送停止录音命令失败")
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送停止录音命令失败", e)
        }
    }

    /**
     * 计算当前录音时长（实时计算）
     * @return 当前录音时长（毫秒）
     */
    private fun calculateCurrentDuration(): Long {
        // When not recording, the stored value is final and no clock is read.
        if (!_isRecording.value) {
            return _recordingDuration.value
        }

        if (recordingStartTime == 0L) {
            // 如果 recordingStartTime 为 0，说明状态不同步
            // 不更新时长，避免获取错误时间导致计算错误
            Log.w(TAG, "recordingStartTime为0，返回当前记录的时长")
            return _recordingDuration.value
        }

        val currentTime = android.os.SystemClock.elapsedRealtime()
        // While paused, the last stored value is frozen; the pause time is left to
        // totalPausedDuration.
        val duration = if (_isPaused.value) {
            // 暂停时，使用暂停前的时长
            _recordingDuration.value
        } else {
            // 录音中，计算实时时长
            val calculatedDuration = currentTime - recordingStartTime - totalPausedDuration

            // 检测异常时长（负值或超过24小时）
            if (calculatedDuration < 0L) {
                Log.w(
                    TAG,
                    "检测到异常的录音时长: $calculatedDuration ms, " +
                            "recordingStartTime=$recordingStartTime, " +
                            "currentTime=$currentTime, " +
                            "totalPausedDuration=$totalPausedDuration"
                )
                // 返回当前记录的时长，避免异常值
                _recordingDuration.value
            } else if (calculatedDuration > 24 * 60 * 60 * 1000) {
                Log.w(TAG, "检测到异常的录音时长: $calculatedDuration ms (超过24小时)")
                // 返回当前记录的时长，避免异常值
                _recordingDuration.value
            } else {
                calculatedDuration
            }
        }

        return duration
    }

    /**
     * 更新录音时长（定时器调用）
     */
    private fun updateRecordingDuration() {
        if (_isRecording.value && !_isPaused.value) {
            val currentDuration = calculateCurrentDuration()
            // 只有时长变化超过100ms才更新，避免频繁更新
            if (abs(currentDuration - _recordingDuration.value) >= 100) {
                _recordingDuration.value = currentDuration
            }
        }
    }

    /**
     * 获取当前录音时长（实时计算，毫秒）
     */
    fun getCurrentRecordingDuration(): Long {
        return calculateCurrentDuration()
    }

    /**
     * 启动录音时长更新定时器
     */
    private fun startDurationUpdateTimer() {
        // Cancelling first ensures at most one timer job writes the duration.
        stopDurationUpdateTimer()
        durationUpdateJob = durationUpdateScope.launch {
            // The loop stops on its own when recording stops or pauses, so resuming needs a new
            // call here.
            while (isActive && _isRecording.value && !_isPaused.value) {
                updateRecordingDuration()
                delay(100L) // 每100ms更新一次
            }
        }
        Log.d(TAG, "启动录音时长更新定时器（协程方式，后台线程）")
    }

    /**
     * 停止录音时长更新定时器
     */
    private fun stopDurationUpdateTimer() {
        durationUpdateJob?.cancel()
        durationUpdateJob = null
        Log.d(TAG, "停止录音时长更新定时器")
    }

}
