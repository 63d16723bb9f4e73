package com.bravavio.aiows.android.box.recording

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.connection.ConnectionManager
import com.ralsanix.ai.box.sdk.protocol.DefaultDeviceProtocol
import com.ralsanix.ai.box.sdk.protocol.DeviceProtocol
import com.ralsanix.ai.box.sdk.realtime.RealtimeRecorder
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.box.filesync.SyncStopReason
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class RecordingManager private constructor(private val context: Context) {

    private var connectionManager: ConnectionManager? = null
    private var connectionStatusQueryJob: Job? = null
    private var bleClient: BleClient? = null

    private var deviceProtocol: DeviceProtocol = DefaultDeviceProtocol()
    val fileSyncCoordinator: FileSyncCoordinator by lazy {
        FileSyncCoordinator.getInstance(context)
    }
    private val deviceFileRevisionCounter = AtomicLong(0)
    /**
     * Read-only view of an atomic counter, so it can be read from any thread without locking.
     */
    val deviceFileRevision: Long
        get() = deviceFileRevisionCounter.get()

    /**
     * 发出一个 RecordingControlFailure 事件。只有当它的动作仍属于当前设备会话时才允许通知页面。
     */
    private fun emitControlFailure(
        session: DeviceSession?,
        action: RecordingControlAction
    ) {
        // A failure from an older or disconnected session is dropped silently, so a page never
        // reports a failure for a device it is no longer controlling. A null session is always
        // dropped.
        if (session == null || session != BleDeviceManager.getInstance(context).currentDeviceControlSession()) return
        // tryEmit with extraBufferCapacity = 1 never suspends; if a previous failure is still
        // unconsumed and there are slow collectors, this event can be lost instead of blocking the
        // caller.
        _controlFailures.tryEmit(
            RecordingControlFailure(
                session = session,
                action = action
            )
        )
    }

    // 录音抢占文件同步：先让录音状态证据失效，协调器确认需要抢占时再取消同步。
    private fun preemptFileSyncForRecording(source: String) {
        // Bumping the generation first means any status query result already in flight is treated
        // as stale, even when the coordinator decides no preemption is needed and returns early.
        invalidateRecordingStatusEvidence()
        // The sync is cancelled only when the coordinator reports that this recording actually
        // preempts a transfer; otherwise file sync is left running.
        if (!fileSyncCoordinator.noteDeviceRecordingPreemption()) return
        Log.i(TAG, "录音优先($source):中断文件传输,同步转入「已暂停」")
        fileSyncCoordinator.cancelFileSync(SyncStopReason.RECORDING_PREEMPT)
    }

    private val _isRecording: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _isPaused: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isPaused: StateFlow<Boolean> = _isPaused.asStateFlow()

    private val _recordingDuration: MutableStateFlow<Long> = MutableStateFlow(0L)
    val recordingDuration: StateFlow<Long> = _recordingDuration.asStateFlow()

    private val _durationApproximate: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val durationApproximate: StateFlow<Boolean> = _durationApproximate.asStateFlow()

    private val _isStopping: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isStopping: StateFlow<Boolean> = _isStopping.asStateFlow()
    private var lastConfirmedDurationMs: Long = 0L

    /** 录音控制相关命令失败时发出事件。 */
    private val _controlFailures = MutableSharedFlow<RecordingControlFailure>(extraBufferCapacity = 1)
    internal val controlFailures: SharedFlow<RecordingControlFailure> = _controlFailures.asSharedFlow()

    private val _stopFailedEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val stopFailedEvents = _stopFailedEvents.asSharedFlow()
    private val _deviceStatusConfirmed = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)
    val deviceStatusConfirmed = _deviceStatusConfirmed.asSharedFlow()

    // 把当前已接受的录音/暂停状态同步给 BleDeviceManager。
    private fun publishAcceptedDeviceState(sourceSession: DeviceSession?): RecordingStateAcceptance {
        val acceptance = RecordingStateAcceptance(
            sourceSession,
            _isRecording.value,
            _isPaused.value,
            !_pauseStateUnknown.value
        )
        // BleDeviceManager is told the same snapshot that is returned, so the caller and the
        // device manager see one consistent recording/paused/pauseKnown tuple.
        BleDeviceManager.getInstance(context).observeAcceptedRecordingState(
            acceptance.sourceSession,
            acceptance.recording,
            acceptance.paused,
            acceptance.pauseKnown
        )
        return acceptance
    }

    private val pauseResumeArbiter = PauseResumeArbiter()
    private val _pauseResumePending = MutableStateFlow(PauseResumeArbiter.Pending.NONE)
    val pauseResumePending = _pauseResumePending.asStateFlow()
    private val _pauseResumeFailedEvents =
        MutableSharedFlow<PauseResumeArbiter.Pending>(extraBufferCapacity = 1)
    val pauseResumeFailedEvents = _pauseResumeFailedEvents.asSharedFlow()
    private val _pauseResumeSupported = MutableStateFlow(false)
    val pauseResumeSupported = _pauseResumeSupported.asStateFlow()
    private val _pauseStateUnknown = MutableStateFlow(false)
    val pauseStateUnknown = _pauseStateUnknown.asStateFlow()
    private var deferredRecordingStatusSession: DeviceSession? = null
    private var recordingControlSession: DeviceSession? = null

    internal var fileTransferInterrupted: Boolean = false
    internal var fileTransferInterruptedTime: Long = 0L

    private var bondAppModeReceipt: BondAppRecordingReceipt<BondAppModeScope>? = null
    private var bondAppModeGeneration: Long = 0L
    private var bondModeRecoveryJob: Job? = null
    private var pendingBondModeRecoveryScope: BondAppModeScope? = null
    private var homeStartGeneration: Long = 0L

    @Volatile private var mr20LastIdleSession: DeviceSession? = null
    private var mr20RuntimeQueryJob: Job? = null

    private var stopConfirmJob: Job? = null

    private val lastRuntimeSync = java.util.concurrent.atomic.AtomicReference<RuntimeSyncMark?>(null)

    private var recordingStartTime: Long = 0L
    private var pauseStartTime: Long = 0L
    private var totalPausedDuration: Long = 0L
    private var durationUpdateJob: Job? = null
    /**
     * Main-dispatcher scope without a SupervisorJob; a failing child cancels the whole scope,
     * unlike stopCheckScope.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Duration ticking runs off the main thread so updates keep flowing while the UI is busy.
     */
    private val durationUpdateScope = CoroutineScope(Dispatchers.Default)

    private var lastStatusQueryTime: Long = 0L
    private var pauseResumeAckJob: Job? = null
    /**
     * Status queries closer together than 5000 ms are meant to be skipped, measured against
     * lastStatusQueryTime.
     */
    private val statusQueryCooldown = 5000L

    private val _stopRecordingCheckPending = MutableStateFlow(false)
    val stopRecordingCheckPending = _stopRecordingCheckPending.asStateFlow()

    /**
     * SupervisorJob keeps one failed stop check from cancelling later ones launched in this scope.
     */
    private val stopCheckScope = CoroutineScope(
        SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
    )
    private val stopCheckGeneration = java.util.concurrent.atomic.AtomicLong(0)
    private val stopCheckJob = java.util.concurrent.atomic.AtomicReference<kotlinx.coroutines.Job?>(null)
    private val idleAudioNotifyCount = java.util.concurrent.atomic.AtomicLong(0)

    private var realtimeRecorder: RealtimeRecorder? = null
    private var recordingAuthorityTimeoutJob: Job? = null
    private val _recordingAuthorityPending = MutableStateFlow(false)
    val recordingAuthorityPending = _recordingAuthorityPending.asStateFlow()
    private val recordingAuthority = RecordingAuthorityTracker()
    val awaitingInitialDeviceRecordingStatus: Boolean
        get() = recordingAuthority.awaitingInitialDeviceStatus
    private val _recordingStatusQueries = MutableStateFlow<RecordingStatusQuery?>(null)
    internal val recordingStatusQueries: StateFlow<RecordingStatusQuery?> = _recordingStatusQueries.asStateFlow()
    private val recordingStatusGeneration = java.util.concurrent.atomic.AtomicLong()
    /**
     * Starting at -5000 ms places the first boundary one cooldown before elapsedRealtime zero, so
     * a query made right after boot is never treated as falling inside a fresh boundary window.
     */
    @Volatile private var lastRecordingStatusBoundaryMs = -5_000L
    @Volatile private var unansweredCardStatusQuery: RecordingStatusQuery? = null
    private var recordingStatusQueryPresentationJob: Job? = null
    private val recordingAuthorityTimeoutMs = 3_000L
    private val recordingAuthorityRetryGapMs = 2_000L
    private val stopRecordingCheckHandoffMs = 2_000L

    companion object {
        private const val TAG = "RecordingManager"
        private const val IDLE_AUDIO_LOG_EVERY = 500L
        private const val PAUSE_RESUME_ACK_TIMEOUT_MS = 10_000L
        private const val RUNTIME_SYNC_DEDUP_WINDOW_MS = 1_000L
        private const val STOP_CHECK_CANCEL_SETTLE_TIMEOUT_MS = 15_000L

        private const val STOP_MAX_ATTEMPTS = 3
        private const val STOP_RESEND_INTERVAL_MS = 800L

        @Volatile
        private var INSTANCE: RecordingManager? = null

        /** 只读取已有实例，不会创建新实例。 */
        internal fun peekInstance(): RecordingManager? = INSTANCE

        fun getInstance(context: Context): RecordingManager {
            return INSTANCE ?: synchronized(this) {
                // Double-checked locking: the outer read of the @Volatile INSTANCE skips the lock
                // once it is set; the inner read stops two threads that both saw null from
                // building two managers. The application context is stored so the singleton never
                // holds an Activity.
                INSTANCE ?: RecordingManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    init {
        // This runs in the constructor, after the property initializers declared above it and
        // before those declared below it. bondModeRestoreIo and the flows after this block are
        // still unset while initializeBoxSdk runs.
        initializeBoxSdk()
    }

    private val bondModeRestoreIo: suspend (DeviceSession, () -> Boolean) -> Unit = { session, shouldContinue ->
        BleDeviceManager.getInstance(context).restoreMr20AppRecordingMode(session, shouldContinue)
    }
    private val _bondAppModeRecovery = MutableStateFlow<BondAppModeScope?>(null)
    val bondAppModeRecovery = _bondAppModeRecovery.asStateFlow()
    private val _homeStartPending = MutableStateFlow(false)
    val homeStartPending = _homeStartPending.asStateFlow()

    // 使之前发出的录音状态查询结果失效，并记下这次失效的时间点。
    private fun invalidateRecordingStatusEvidence() {
        recordingStatusGeneration.incrementAndGet()
        // elapsedRealtime is monotonic and keeps counting through deep sleep, so this boundary can
        // be compared against later timestamps even if wall-clock time changes.
        lastRecordingStatusBoundaryMs = SystemClock.elapsedRealtime()
    }

    fun isRecordingStatusQueryInFlight(): Boolean {
        val manager = BleDeviceManager.getInstance(context)
        val query = _recordingStatusQueries.value
        // A query counts as in flight only when it matches the current control session and BLE
        // client at the current time; with no query recorded, the result is false.
        return query?.activeFor(
            manager.currentDeviceControlSession(),
            manager.getBleClient(),
            android.os.SystemClock.elapsedRealtime(),
        ) == true
    }
}
