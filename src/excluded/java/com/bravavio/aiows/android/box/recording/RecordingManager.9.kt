package com.bravavio.aiows.android.box.recording

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.protocol.DeviceProtocol
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.device.DeviceType
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class RecordingManager private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "RecordingManager"
        
        @Volatile
        private var instance: RecordingManager? = null
        
        fun getInstance(context: Context): RecordingManager {
            // Double-checked locking on the volatile instance. Only the application context is
            // kept, so an Activity passed in is never retained.
            return instance ?: synchronized(this) {
                instance ?: RecordingManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    // BleClient 用于查询设备录音状态
    private var bleClient: BleClient? = null

    private lateinit var deviceProtocol: DeviceProtocol
    
    // 录音控制会话；文件通道忙时按此会话延后补查录音状态
    private var recordingControlSession: DeviceSession? = null

    // 因文件通道忙而延后补查录音状态的会话
    private var deferredRecordingStatusSession: DeviceSession? = null

    @Volatile
    private var unansweredCardStatusQuery: RecordingStatusQuery? = null
    
    // 最近一次录音状态边界时间（elapsedRealtime），此后 5 秒内的卡片状态回包不采纳
    @Volatile
    private var lastRecordingStatusBoundaryMs: Long = 0L

    private val statusQueryCooldown = RecordingProfile.STATUS_QUERY_COOLDOWN_MS

    private val recordingStatusGeneration = AtomicLong()

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. All state
     * mutation here runs on the main thread.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val recordingAuthority = RecordingAuthorityTracker()

    private val _recordingAuthorityPending = MutableStateFlow(false)

    private var recordingAuthorityTimeoutJob: Job? = null

    private var fileTransferInterrupted = false
    private var fileTransferInterruptedTime = 0L
    private var lastStatusQueryTime = 0L
    private var mr20RuntimeQueryJob: Job? = null

    private var recordingStartTime = 0L
    private var totalPausedDuration = 0L
    private var pauseStartTime = 0L

    /**
     * 带冷却时间的设备录音状态查询
     * @param force 强制查询（跳过冷却时间、文件传输中断和暂停检查）
     */
    private fun queryDeviceRecordingStatus(force: Boolean = false) {
        try {
            val now = SystemClock.elapsedRealtime()
            // 检查冷却时间
            if (!force && (now - lastStatusQueryTime) < statusQueryCooldown) {
                Log.d(TAG, "状态查询冷却期中，跳过查询 (剩余${statusQueryCooldown - (now - lastStatusQueryTime)}ms)")
                return
            }

            if (bleClient == null) {
                Log.w(TAG, "BleClient为null，无法查询设备录音状态")
                return
            }

            // While the file channel is busy, the query is deferred rather than sent, and the
            // session is kept for a later re-query. Reaching the next line means the channel was
            // free, so any older deferral is cleared.
            if (fileSyncCoordinator.isFileTransferChannelBusy()) {
                deferRecordingStatusForBusyChannel(recordingControlSession)
                Log.d(TAG, "文件控制通道忙，录音状态待确认时将在通道释放后补查")
                return
            }
            deferredRecordingStatusSession = null

            // 检查是否刚经历文件传输中断，如果是则跳过一次查询
            if (!force && fileTransferInterrupted && SystemClock.elapsedRealtime() - fileTransferInterruptedTime < 5000) {
                Log.d(TAG, "文件传输刚刚被中断，跳过录音状态查询，避免状态冲突")
                return
            }

            // 暂停期间跳过非强制查询，避免设备响应"未录音"触发错误状态重置
            if (!force && _isPaused.value) {
                Log.d(TAG, "正在暂停录音，跳过状态查询，避免设备返回'未录音'导致错误重置")
                return
            }

            Log.d(TAG, "查询设备录音状态")
            val cmd = deviceProtocol.buildGetStatus()
            Log.d(TAG,"准备发送查询录音状态命令: ${String(cmd)}")
            
            // 获取当前设备型号并发送状态查询命令
            val currentClient = bleClient
            val currentSession = BleDeviceManager.getInstance(context).currentDeviceControlSession()
            val currentDeviceType = currentSession?.ref?.type
            val isHeraClip = currentDeviceType == DeviceType.HERA_CLIP
            // HERA_CLIP queries go through the card query path, which tracks the pending reply.
            // Other devices write the command directly and are then observed as an accepted query.
            val responseWasSubmitted = if (isHeraClip && currentSession != null && currentClient != null) {
                submitCardRecordingStatusQuery(currentSession, currentClient, cmd)
            } else {
                currentClient?.write(cmd) == true
            }
            if (responseWasSubmitted) {
                if (!isHeraClip && currentSession != null && currentClient != null) {
                    observeAcceptedStatusQuery(currentSession, currentClient)
                }
                Log.d(TAG, "发送查询录音状态命令成功: ${String(cmd)}")
                // 记录最后查询时间
                lastStatusQueryTime = now
                // The authority timeout is armed at most once. An active job is not restarted, so
                // repeated queries cannot push the deadline back forever.
                if (_recordingAuthorityPending.value && recordingAuthorityTimeoutJob?.isActive != true) {
                    scheduleRecordingAuthorityTimeout()
                }
            } else {
                Log.e(TAG, "发送查询录音状态命令失败")
                val currentFileSyncCoordinator = fileSyncCoordinator
                // A failed send may be caused by the channel becoming busy in the meantime, so the
                // query is deferred here as well.
                if (currentFileSyncCoordinator.isFileTransferChannelBusy()) {
                    deferRecordingStatusForBusyChannel(currentSession)
                }
                if (_recordingAuthorityPending.value && recordingAuthorityTimeoutJob?.isActive != true) {
                    scheduleRecordingAuthorityTimeout()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "查询设备录音状态失败", e)
        }
    }

    /**
     * 录音接管时若设备已在录音，主动一次性查询"已录音时长"。
     * MR20 通过协程发起请求；其他设备发送 `APP&RT`。设备不支持或发送失败时只记日志，时长维持近似值。
     */
    private fun requestDeviceRecordingRuntime(reason: String) {
        val bleDeviceManager = BleDeviceManager.getInstance(context)
        val currentDevice = bleDeviceManager.currentDevice
        if (currentDevice?.deviceType == DeviceType.MR20) {
            val currentSession = bleDeviceManager.currentDeviceControlSession() ?: return
            // Only one MR20 runtime query runs at a time. The job clears itself in finally, even
            // when cancelled.
            if (mr20RuntimeQueryJob?.isActive == true) return
            mr20RuntimeQueryJob = coroutineScope.launch {
                try {
                    val correlationId = bleDeviceManager.nextCorrelationId()
                    val request = Mr20DeviceRequest.QueryRepeatRecordDuration(currentSession.ref.target, correlationId)
                    val dispatch = bleDeviceManager.dispatchMr20Request(currentSession.ref.target, correlationId, request)
                    Log.i(TAG, "主动查询已录时长 MR20($reason): ${if (dispatch == DeviceAppState.DispatchResult.SUBMITTED) "已发送" else "发送失败,时长维持近似值"}")
                } finally {
                    mr20RuntimeQueryJob = null
                }
            }
            return
        }

        val client = bleClient
        if (client == null) {
            Log.w(TAG, "APP&RT 无法发送($reason):BleClient为null,时长维持近似值")
            return
        }
        val cmd = deviceProtocol.buildQueryRecordingRuntime()
        // A null command means the protocol has no runtime query, and takeover goes on with the
        // approximate duration.
        if (cmd == null) {
            Log.i(TAG, "当前设备不支持已录时长查询($reason)，保留近似时长并继续录音接管")
            return
        }
        val sent = client.write(cmd)
        Log.i(TAG, "主动查询已录时长 APP&RT($reason): ${if (sent) "已发送" else "发送失败,时长维持近似值"}")
    }

    /**
     * 按设备状态帧携带的暂停位同步本地暂停态。
     * 存在在飞的暂停/继续等待（[_pauseResumePending] 非 NONE）时不采纳，等 ACK 落定。
     * @param devicePaused STE 第三态暂停位
     * @param source 日志来源标记
     */
    private fun adoptPauseStateFromDeviceStatus(devicePaused: Boolean, source: String) {
        // While a pause or resume command is waiting for its ACK, the device bit may still show
        // the old state, so adopting it here would undo the command.
        if (_pauseResumePending.value != PauseResumeArbiter.Pending.NONE) {
            Log.d(TAG, "$source 携带暂停位但存在在飞暂停/继续等待,不采纳(等 ACK 落定)")
            return
        }
        // 此前暂停态不可知时，至此补齐，暂停/继续键恢复可用
        if (_pauseStateUnknown.value) {
            Log.i(TAG, "$source 补齐此前不可知的暂停态: paused=$devicePaused,暂停/继续键恢复可用")
        }
        // This is cleared unconditionally, because any adopted status frame makes the pause state
        // known.
        _pauseStateUnknown.value = false
        if (_isPaused.value != devicePaused) {
            Log.i(TAG, "$source 暂停位与本地不一致(本地=${_isPaused.value}),按设备权威采纳: paused=$devicePaused")
            if (devicePaused) commitPaused() else commitResumed()
        }
    }
    
    /**
     * 标记文件传输被中断
     */
    fun setFileTransferInterrupted() {
        Log.d(TAG, "设置文件传输中断标志")
        fileTransferInterrupted = true
        fileTransferInterruptedTime = SystemClock.elapsedRealtime()
    }
    
    /**
     * 处理设备录音状态响应 (MCU&STE&VAL\r\n)
     * 用于同步App和设备的录音状态、录音计时，以及复核漏收的停录
     * @param statusValue 状态值：0=未在录音, 1=录音中, 2=暂停录音中, 其他值忽略
     * @param sourceSession 回包来源会话，非当前控制会话时不采纳
     * @return 已采纳的录音状态；未采纳时返回 null
     */
    fun handleDeviceStatusResponse(
        statusValue: Int,
        sourceSession: DeviceSession? = null
    ): RecordingStateAcceptance? {
        // Only 0, 1 and 2 are meaningful status values; anything else is dropped before it can
        // touch session or query bookkeeping.
        if (statusValue !in 0..2) return null
        val bleManager = BleDeviceManager.getInstance(context)
        // A reply from a session that is no longer the current control session is ignored, so a
        // late frame from a replaced connection cannot overwrite state.
        if (sourceSession != null && sourceSession != bleManager.currentDeviceControlSession()) {
            return null
        }
        val card = sourceSession?.takeIf { it.ref.type == DeviceType.HERA_CLIP }
        val cardVersion = card?.let(bleManager::currentCardFirmwareVersion)
        val pendingQuery = unansweredCardStatusQuery
        val exactReply = bleManager.bleClient?.currentCardStatusReply()
        // For HERA_CLIP, a reply counts as the answer to our own query only if the pending query
        // is still active for this session, client, generation and exact reply. Only such replies
        // can confirm a missed stop.
        val statusBelongsToQuery = card != null && pendingQuery?.activeForRecording(
            session = card,
            client = bleManager.bleClient,
            now = SystemClock.elapsedRealtime(),
            retainedDeviceGeneration = recordingStatusGeneration.get(),
            currentExactReply = exactReply
        ) == true
        observeStatusQueryResponse(sourceSession)
        // A card reply that doesn't match our query is dropped while a query for that card is
        // outstanding, or within 5000 ms of the last status boundary. Either way the frame may
        // describe state from before the boundary.
        if (
            card != null &&
            !statusBelongsToQuery &&
            (pendingQuery?.session == card || SystemClock.elapsedRealtime() - lastRecordingStatusBoundaryMs < 5000L)
        ) {
            return null
        }
        val shouldRecoverMissedStop = RecordingCapability.canRecoverMissedStop(
            recordingStatus = statusValue,
            durableIdentityVerified = statusBelongsToQuery,
            appVisibleRecording = _isRecording.value || _isPaused.value,
            appVisiblePaused = _isPaused.value,
            heraClipFirmwareVersion = cardVersion
        )
        // A missed stop is recovered through the normal stop path, and false is still emitted so
        // waiters see a device-not-recording confirmation.
        if (shouldRecoverMissedStop) {
            val result = handleDeviceRecordingStopped("MCU&STE&0 复核停录", sessionSnapshot = card)
            _deviceStatusConfirmed.tryEmit(false)
            return result
        }

        val isRecording = statusValue == 1 || statusValue == 2
        val isPaused = statusValue == 2
        Log.d(TAG, "收到设备录音状态响应: VAL=$statusValue(${if (isPaused) "暂停录音中" else if (isRecording) "录音中" else "未录音"})")

        if (isRecording) {
            resolveRecordingAuthority("MCU&STE&$statusValue", recordingAuthority.onDeviceStatus(
                deviceRecording = true,
                appVisiblePause = _isPaused.value
            ))
            // Takeover of a recording already running on the device. The start time is this
            // phone's current elapsedRealtime, so the duration is marked approximate until the
            // device reports its runtime.
            if (!_isRecording.value) {
                Log.d(TAG, "设备正在${if (isPaused) "暂停录音" else "录音"}中,同步App状态接管(STE 三态,暂停可知)")
                cancelPauseResumeWait("MCU&STE&$statusValue 接管设备录音")
                _pauseStateUnknown.value = false
                _isRecording.value = true
                _isPaused.value = isPaused
                _durationApproximate.value = true
                _recordingDuration.value = 0L
                recordingStartTime = SystemClock.elapsedRealtime()
                totalPausedDuration = 0L
                // When taking over in the paused state, the pause is counted as starting now and
                // the timer stays stopped. Otherwise a paused takeover would keep accumulating
                // time.
                pauseStartTime = if (isPaused) SystemClock.elapsedRealtime() else 0L
                if (isPaused) stopDurationUpdateTimer() else startDurationUpdateTimer()
                Log.w(TAG, "无设备已录秒数(STE 接管),按协议能力尝试补查;不支持或查不到则时长按本机 NOW 起算")
                requestDeviceRecordingRuntime("MCU&STE&$statusValue 接管")
                // 接管录音后抢占后台文件同步
                preemptFileSyncForRecording("MCU&STE&$statusValue 状态复核")
            } else {
                Log.d(TAG, "设备正在录音，但App状态已经是录音中，保持当前计时，不重置")
                adoptPauseStateFromDeviceStatus(isPaused, "MCU&STE&$statusValue")
                if (!isPaused && !_isStopping.value) startDurationUpdateTimer()
            }
        } else {
            // An unverified "not recording" reply from a card during active, unpaused recording is
            // ignored. Only a reply bound to our own query may end the recording.
            if (card != null && _isRecording.value && !_isPaused.value && !statusBelongsToQuery) {
                return null
            }
            // While paused some devices answer "not recording", so local state is kept and only
            // the authority tracker is told the pause is visible.
            if (_isPaused.value) {
                Log.d(TAG, "设备未录音，但App处于暂停状态，这是正常的，不重置录音状态")
                resolveRecordingAuthority(
                    "MCU&STE&0-本地暂停中",
                    recordingAuthority.onDeviceStatus(deviceRecording = false, appVisiblePause = true)
                )
                return null
            } else {
                resolveRecordingAuthority("MCU&STE&0", recordingAuthority.onDeviceStatus(deviceRecording = false, appVisiblePause = false))
                if (_isRecording.value) {
                    Log.d(TAG, "设备未录音，重置App录音状态")
                    cancelPauseResumeWait("设备确认未录音")
                    _pauseStateUnknown.value = false
                    _isRecording.value = false
                    _isPaused.value = false
                    _recordingDuration.value = 0L
                    totalPausedDuration = 0L
                    pauseStartTime = 0L
                    stopDurationUpdateTimer()
                } else {
                    Log.d(TAG, "设备未录音，App状态也已经是未录音，无需更新")
                }
            }
        }

        // Bond app mode is confirmed to match the adopted state. The home start-pending flag is
        // cleared once the device is known to be recording.
        if (isRecording) {
            confirmBondAppModeStarted()
            _homeStartPending.value = false
        } else {
            confirmBondAppModeStopped()
        }
        val result = publishAcceptedDeviceState(sourceSession)

        _deviceStatusConfirmed.tryEmit(isRecording)
        return result
    }

    private val _homeStartPending = MutableStateFlow(false)
    
    private val _isRecording = MutableStateFlow(false)

    /**
     * 录音是否处于暂停态（true=暂停）。
     */
    private val _isPaused = MutableStateFlow(false)

    /**
     * 进行中录音的暂停态是否尚不可知；由设备状态帧（[adoptPauseStateFromDeviceStatus]）
     * 或本地暂停/继续确认（[commitPaused]/[commitResumed]）补齐后置 false。
     */
    private val _pauseStateUnknown = MutableStateFlow(false)

    private val _recordingDuration = MutableStateFlow(0L)

    /**
     * 当前展示时长是否近似值（STE 接管进行中录音、未拿到设备已录时长时置 true）。
     */
    private val _durationApproximate = MutableStateFlow(false)
    private val _pauseResumePending = MutableStateFlow(PauseResumeArbiter.Pending.NONE)

    /**
     * STOP 在飞状态（已发停录，尚未确认）。
     */
    private val _isStopping = MutableStateFlow(false)

    /**
     * replay = 1 lets a late collector receive the most recent confirmation. With zero extra
     * buffer, tryEmit still succeeds because only the replay slot is overwritten.
     */
    private val _deviceStatusConfirmed = MutableSharedFlow<Boolean>(
        replay = 1,
        extraBufferCapacity = 0
    )
}
