package com.bravavio.aiows.android.box.recording

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.device.Mr20Message
import com.bravavio.aiows.android.box.device.Mr20RecordingAdapter
import com.bravavio.aiows.android.box.filesync.DeviceImportLiveRecordingWitness
import com.bravavio.aiows.android.box.filesync.DeviceImportPresentationScope
import com.bravavio.aiows.android.box.filesync.Mr20CloudContinuation
import com.bravavio.aiows.android.box.filesync.Mr20SessionStore
import com.bravavio.aiows.android.common.log.DiagnosticToken
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class RecordingManager private constructor(private val context: Context) {
    
    fun handleMr20RecordingStarted(fileName: String, sourceSession: DeviceSession? = null) {
        observeMr20SessionFile(fileName)
        mr20RuntimeQueryJob?.cancel()
        Log.d(TAG, "MR20 设备开始录音文件: ${DiagnosticToken.fileToken(fileName)}")
        // Read before startRecordingFromDeviceSignal changes it; the prior value is passed on as
        // the confirmation fallback for the import witness.
        val recordingWasActive = _isRecording.value
        if (startRecordingFromDeviceSignal(source = "YJJ_DEV&STA", sourceSession = sourceSession)) {
            noteImportLiveRecordingStart(fileName, recordingWasActive)
        }
    }

    fun handleMr20VadStarted(sourceSession: DeviceSession? = null) {
        val accepted = startRecordingFromDeviceSignal(
            source = "YJJ_DEV&STA_BY_VAD",
            sourceSession = sourceSession
        )
        if (accepted) {
            requestDeviceRecordingRuntime("MR20 VAD 起录关联文件")
        }
    }

    fun handleMr20RecordingStopped(sourceSession: DeviceSession? = null) {
        // Stop evidence is persisted best-effort; a storage failure is logged by exception type
        // only and does not block the stop handling below.
        BleDeviceManager.getInstance(context).currentDeviceControlSession()?.let { session ->
            runCatching {
                Mr20SessionStore.observeStop(context, session.ref.mac, session.toString())
            }.onFailure {
                Log.w(TAG, "MR20 stop evidence not persisted: ${it.javaClass.simpleName}")
            }
        }
        // Recorded before the stop is processed, so permitsMr20HistoricalRecovery and
        // acceptsRuntime can compare later sessions against this idle one.
        mr20LastIdleSession = BleDeviceManager.getInstance(context).currentDeviceControlSession()
        mr20RuntimeQueryJob?.cancel()
        handleDeviceRecordingStopped(
            source = "YJJ_DEV&STO",
            sourceSession = sourceSession
        )
        BleDeviceManager.getInstance(context).currentDeviceControlSession()?.let {
            Mr20CloudContinuation.onVerifiedIdle(context, it.ref.mac)
        }
    }

    internal fun permitsMr20HistoricalRecovery(mac: String): Boolean =
        BleDeviceManager.getInstance(context).let {
            Mr20RecordingAdapter.permitsHistoricalRecovery(
                liveSession = it.currentDeviceControlSession(),
                lastIdleSession = mr20LastIdleSession,
                mac = mac,
                controlLinkReady = it.isControlLinkReady,
                recording = _isRecording.value,
                stopping = _isStopping.value
            )
        }

    fun handleMr20RecordingStatus(value: Int, sourceSession: DeviceSession? = null) {
        // The session is captured before mr20LastIdleSession is overwritten below, so verifiedIdle
        // compares against the previous idle session.
        val liveSession = BleDeviceManager.getInstance(context).currentDeviceControlSession()
        // Idle counts as verified only when it is news: a different control session from the last
        // idle one, or local state still showing recording or paused. A repeated zero on the same
        // idle session does not trigger cloud continuation again.
        val verifiedIdle = value == 0 &&
            (liveSession != mr20LastIdleSession || _isRecording.value || _isPaused.value)
        // A status of 1 or 2 while recording with an unknown pause state triggers a runtime query
        // to fill in the missing pause flag.
        val recoverPausePosition = value in 1..2 && _isRecording.value && _pauseStateUnknown.value
        if (value == 0) {
            BleDeviceManager.getInstance(context).currentDeviceControlSession()?.let { currentSession ->
                runCatching {
                    Mr20SessionStore.observeStop(context, currentSession.ref.mac, currentSession.toString())
                }.onFailure {
                    Log.w(TAG, "MR20 idle evidence not persisted: ${it.javaClass.simpleName}")
                }
            }
            mr20LastIdleSession = BleDeviceManager.getInstance(context).currentDeviceControlSession()
            mr20RuntimeQueryJob?.cancel()
        }
        // Stopping here only when paused; the paused case is ended explicitly before the generic
        // status handling.
        if (value == 0 && _isPaused.value) {
            handleDeviceRecordingStopped(
                source = "YJJ_DEV&STE&0",
                sourceSession = sourceSession
        )
        }
        handleDeviceStatusResponse(value, sourceSession)
        if (verifiedIdle) {
            liveSession?.let { Mr20CloudContinuation.onVerifiedIdle(context, it.ref.mac) }
        }
        if (recoverPausePosition) {
            requestDeviceRecordingRuntime("MR20 STE 补齐早到 RT 的暂停位")
        }
    }

    fun handleMr20PauseResume(paused: Boolean, sourceSession: DeviceSession? = null) {
        // Pause/resume broadcasts are ignored unless the current device supports MR20 recording
        // controls.
        if (!BleDeviceManager.getInstance(context).supportsMr20RecordingControls()) return
        handleDeviceRecordingStateBroadcast(
            reported = if (paused) {
                PauseResumeArbiter.DeviceState.PAUSED
            } else {
                PauseResumeArbiter.DeviceState.RECORDING
            },
            mcuMessage = if (paused) McuMessage.PauseOk else McuMessage.ResumeOk,
            forwardToRealtime = false,
            sourceSession = sourceSession
        )
    }

    fun handleMr20RecordingRuntime(message: Mr20Message.RecordingRuntime) {
        // Runtime reports are dropped when the session is not live or a stop is already underway,
        // so a late report cannot restart timing.
        if (!Mr20RecordingAdapter.acceptsRuntime(
                liveSession = BleDeviceManager.getInstance(context).currentDeviceControlSession(),
                lastIdleSession = mr20LastIdleSession,
                recording = _isRecording.value,
                stopping = _isStopping.value
            )
        ) {
            Log.w(TAG, "忽略非活动会话或已停录后的 MR20 RT")
            return
        }
        confirmBondAppModeStarted()
        observeMr20SessionFile(message.fileName)
        Log.i(
            TAG,
            "MR20 录音运行态: ${DiagnosticToken.fileToken(message.fileName)}, 已录${message.elapsedSeconds}s"
        )
        // The per-device timing is derived from the message before syncing, so the sync step sees
        // MR20 runtime in the shared timing form.
        syncRecordingRuntimeFromDevice(Mr20RecordingAdapter.timing(message))
    }

    private fun observeMr20SessionFile(name: String) {
        BleDeviceManager.getInstance(context).currentDeviceControlSession()?.let {
            Mr20SessionStore.observeFile(context, it.ref.mac, it.toString(), name)
        }
    }

    fun handleMr20RecordingCapabilities() {
        val supported = BleDeviceManager.getInstance(context).supportsMr20RecordingControls()
        _pauseResumeSupported.value = supported
        Log.i(TAG, "MR20 当前会话暂停/继续能力: supported=$supported")
        // A runtime query is made only for an active recording not being stopped, to pick up
        // duration once the firmware confirms capabilities.
        if (supported && _isRecording.value && !_isStopping.value) {
            requestDeviceRecordingRuntime("MR20 FW 确认后补齐接管时长")
        }
    }

    /**
     * 处理设备停录确认,重置录音状态并发布设备状态。
     */
    private fun handleDeviceRecordingStopped(
        source: String,
        realtimeMessage: McuMessage.StopOk? = null,
        sourceSession: DeviceSession? = null
    ): RecordingStateAcceptance {
        // The order here is intended to invalidate evidence and bump the file revision before
        // state flags are reset, so observers of the reset see a stopped state.
        invalidateRecordingStatusEvidence()
        DeviceImportLiveRecordingWitness.stop()
        confirmBondAppModeStopped()
        deviceFileRevisionCounter.incrementAndGet()
        Log.d(TAG, "收到设备停止录音确认($source)")
        // Captured before _recordingDuration is reset to 0 a few lines below.
        lastConfirmedDurationMs = _recordingDuration.value
        resolveRecordingAuthority(
            reason = source,
            resolution = recordingAuthority.onStopOk()
        )
        cancelPauseResumeWait("设备已停止录音")
        _pauseStateUnknown.value = false
        _isRecording.value = false
        _isPaused.value = false
        _recordingDuration.value = 0L
        totalPausedDuration = 0L
        pauseStartTime = 0L
        stopDurationUpdateTimer()
        scheduleStopRecordingFileCheck("录音停止确认")
        realtimeMessage?.let(::forwardToRealtimeRecorder)
        return publishAcceptedDeviceState(sourceSession)
    }

    /**
     * 处理设备同步的录音运行态。同一条 MCU&RT 可能由两路送达,这里先认领去重,
     * 只有认领成功的一路才同步计时。
     */
    fun handleDeviceRecordingRuntime(message: McuMessage.RecordingRuntime, source: String) {
        Log.d(TAG, "设备录音运行态($source): ${DiagnosticToken.fileToken(message.fileName)}, 已录${message.elapsedSeconds}s")
        if (!claimRecordingRuntime(message)) {
            Log.d(TAG, "MCU&RT 已由另一路采纳,跳过重复同步($source)")
            return
        }
        if (syncRecordingRuntimeFromDevice(message)) {
            forwardToRealtimeRecorder(message)
        } else {
            // 同步未采纳时释放认领,让另一路重试。
            releaseRecordingRuntimeClaim(message)
            Log.w(TAG, "MCU&RT 认领后未采纳($source),已退回认领让另一路重试")
        }
    }

    /** 解除对同一运行态消息的认领,仅当由此认领写入的标记尚在时才清除,避免误删新认领。 */
    private fun releaseRecordingRuntimeClaim(message: McuMessage.RecordingRuntime) {
        // The key must be built exactly as in claimRecordingRuntime, or a release would never
        // match its own claim.
        val key = "${message.fileName}#${message.elapsedSeconds}"
        val existing = lastRuntimeSync.get() ?: return
        // Clears only when the stored mark still carries this message's key, so a newer claim for
        // another message, written in between, is kept.
        if (existing.key == key) lastRuntimeSync.compareAndSet(existing, null)
    }

    /** 同一运行态消息在 1 秒内只允许认领一次。 */
    private fun claimRecordingRuntime(message: McuMessage.RecordingRuntime): Boolean {
        val key = "${message.fileName}#${message.elapsedSeconds}"
        val now = SystemClock.elapsedRealtime()
        while (true) {
            val current = lastRuntimeSync.get()
            // A claim is refused only when the same file and elapsed-seconds key was claimed less
            // than 1000 ms ago; after that window the same message can be claimed again.
            if (current != null && current.key == key && now - current.atElapsedRealtime < 1000L) return false
            // compareAndSet against the value just read makes two concurrent deliveries race on
            // one slot: exactly one wins, and the loser rereads and then sees the duplicate key.
            if (lastRuntimeSync.compareAndSet(current, RuntimeSyncMark(key, now))) return true
        }
    }

    private fun noteImportLiveRecordingStart(
        fileName: String,
        recordingWasActive: Boolean
    ) {
        val bleManager = BleDeviceManager.getInstance(context)
        val epochSnapshot = AccountEpochGates.get(context).snapshot()
        val scope = DeviceImportPresentationScope.of(
            numericOwner = if (epochSnapshot.state == AccountEpochGate.State.OPEN) {
                epochSnapshot.generation
            } else {
                null
            },
            deviceRef = bleManager.activeDeviceRef.value
        ) ?: return
        // Without a BLE client session epoch the start is not recorded for import.
        val sessionEpoch = bleManager.bleClient?.currentSessionEpoch() ?: return
        DeviceImportLiveRecordingWitness.observeStart(
            scopeHandle = scope,
            sessionEpoch = sessionEpoch,
            fileName = fileName,
            confirmationFallback = recordingWasActive
        )
    }

    private var bleClient: BleClient? = null

    private var pauseStartTime: Long = 0L

    private var totalPausedDuration: Long = 0L

    private val deviceFileRevisionCounter = AtomicLong(0L)

    private val _isRecording = MutableStateFlow(false)

    private val _isPaused = MutableStateFlow(false)

    private val _recordingDuration = MutableStateFlow(0L)

    private val _isStopping = MutableStateFlow(false)

    private val _pauseResumeSupported = MutableStateFlow(false)

    private val _pauseStateUnknown = MutableStateFlow(false)

    private val recordingAuthority = RecordingAuthorityTracker()

    /** 最近一次认领的运行态消息标记,读改写需要原子。 */
    private val lastRuntimeSync = AtomicReference<RuntimeSyncMark?>(null)

    /** 设备确认停录时的录音时长(毫秒)。 */
    private var lastConfirmedDurationMs: Long = 0L

    /**
     * Written from device callbacks and read by permitsMr20HistoricalRecovery, so it is volatile
     * for cross-thread visibility.
     */
    @Volatile
    private var mr20LastIdleSession: DeviceSession? = null

    private var mr20RuntimeQueryJob: Job? = null

    companion object {
        private const val TAG = "RecordingManager"

        @Volatile
        private var instance: RecordingManager? = null

        fun getInstance(context: Context): RecordingManager {
            // Double-checked locking: the volatile instance makes the unsynchronized first read
            // see a fully built object.
            return instance ?: synchronized(this) {
                // The application context is held, so the singleton does not retain an Activity.
                instance ?: RecordingManager(context.applicationContext).also { instance = it }
            }
        }

        // Returns the existing instance without creating one.
        internal fun peekInstance(): RecordingManager? = instance
    }
}
