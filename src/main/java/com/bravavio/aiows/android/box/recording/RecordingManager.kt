/*
 * Keeps one app-wide view of device recording state (recording, paused, stopping, elapsed time,
 * whether the pause bit and the device state are confirmed) and reconciles it with the commands
 * the app sends and the reports the device sends. Device input arrives through the recording tap
 * installed by setupBleClientListener, through the MR20 handlers and through status replies. Each
 * path compares its source session with the current control session before it changes the shared
 * StateFlows, then republishes the accepted state to BleDeviceManager. Start, stop, pause, resume
 * and query commands go out through the cached BleClient, and delayed jobs retry, re-query or
 * report failure when no acknowledgement arrives. Generation counters and stored job references
 * let a newer request cancel or outdate an older one, and every device stop schedules a delayed
 * check for unsynced device files.
 */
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
import android.annotation.SuppressLint
import com.bravavio.aiows.android.box.device.DeviceType
import kotlinx.coroutines.launch
import android.bluetooth.BluetoothGatt
import com.ralsanix.ai.box.sdk.protocol.BleProtocolLogSanitizer
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import com.ralsanix.ai.box.sdk.protocol.McuMessageParser
import com.bravavio.aiows.android.common.log.DiagnosticToken
import java.io.File
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.Mr20Message
import com.bravavio.aiows.android.box.device.Mr20RecordingAdapter
import com.bravavio.aiows.android.box.filesync.DeviceImportLiveRecordingWitness
import com.bravavio.aiows.android.box.filesync.DeviceImportPresentationScope
import com.bravavio.aiows.android.box.filesync.Mr20CloudContinuation
import com.bravavio.aiows.android.box.filesync.Mr20SessionStore
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.Mr20DeviceRecordingMode
import com.bravavio.aiows.android.box.device.Mr20ModeFeedback
import com.bravavio.aiows.android.box.device.Mr20ModeFeedbackEvents
import com.bravavio.aiows.android.common.utils.ToastHelper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import com.bravavio.aiows.android.box.device.Mr20DeviceProtocol
import com.bravavio.aiows.android.common.service.RecordingChannelPolicy
import com.bravavio.aiows.android.box.device.DeviceRecordingControlAccess
import com.bravavio.aiows.android.box.device.DeviceRecordingControlPolicy
import kotlin.math.abs
import kotlinx.coroutines.isActive

/**
 * Built only by getInstance, which passes the application context, so one instance holds all
 * recording state for the process.
 */
class RecordingManager private constructor(internal val context: Context) {

    /**
     * connectionManager and bleClient are refilled together from BleDeviceManager when
     * startRecording or stopRecording finds bleClient null, and both are dropped together on link
     * loss.
     */
    internal var connectionManager: ConnectionManager? = null
    internal var connectionStatusQueryJob: Job? = null
    /**
     * Cached client used for every command write here. The online-event collector sets it only
     * when the event's session equals both recordingControlSession and the current control
     * session. It is nulled on any other session change or on link loss.
     */
    internal var bleClient: BleClient? = null

    /**
     * Builds the start, stop, pause, resume, status and runtime commands for the generic path. The
     * MR20 start and runtime query use Mr20DeviceProtocol directly instead.
     */
    internal var deviceProtocol: DeviceProtocol = DefaultDeviceProtocol()
    val fileSyncCoordinator: FileSyncCoordinator by lazy {
        FileSyncCoordinator.getInstance(context)
    }
    /**
     * Incremented once per handleDeviceRecordingStopped call. A reader can compare
     * deviceFileRevision with an earlier value to learn that at least one device stop was
     * confirmed since then.
     */
    private val deviceFileRevisionCounter = AtomicLong(0)
    val deviceFileRevision: Long
        get() = deviceFileRevisionCounter.get()

    /**
     * 发出一个 RecordingControlFailure 事件。只有当它的动作仍属于当前设备会话时才允许通知页面。
     */
    private fun emitControlFailure(
        session: DeviceSession?,
        action: RecordingControlAction
    ) {
        if (session == null || session != BleDeviceManager.getInstance(context).currentDeviceControlSession()) return
        // With no collector the event is discarded. With a collector whose one-slot buffer is
        // still full, tryEmit returns false and this failure is lost rather than suspending the
        // caller. The same holds for every event flow below that uses tryEmit.
        _controlFailures.tryEmit(
            RecordingControlFailure(
                session = session,
                action = action
            )
        )
    }

    // 录音抢占文件同步：先让录音状态证据失效，协调器确认需要抢占时再取消同步。
    internal fun preemptFileSyncForRecording(source: String) {
        // Runs before the coordinator is asked, so status replies already in flight become stale
        // even when the coordinator declines to cancel anything.
        invalidateRecordingStatusEvidence()
        if (!fileSyncCoordinator.noteDeviceRecordingPreemption()) return
        Log.i(TAG, "录音优先($source):中断文件传输,同步转入「已暂停」")
        fileSyncCoordinator.cancelFileSync(SyncStopReason.RECORDING_PREEMPT)
    }

    /**
     * Suspends until the file-sync cancellation path reports it is settled; the Boolean comes from
     * awaitFileSyncCancellationSettled.
     */
    internal suspend fun awaitFileSyncReleased(): Boolean = awaitFileSyncCancellationSettled(this)

    /**
     * Also written from outside this class (the disconnect check receives this instance). The init
     * collector mirrors every change into fileSyncCoordinator.setRecordingInProgress.
     */
    internal val _isRecording: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _isPaused: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isPaused: StateFlow<Boolean> = _isPaused.asStateFlow()

    private val _recordingDuration: MutableStateFlow<Long> = MutableStateFlow(0L)
    val recordingDuration: StateFlow<Long> = _recordingDuration.asStateFlow()

    /**
     * True while the shown duration is only an estimate: a takeover without device seconds, a
     * forced stop while the app was idle, an implausible runtime report, or after link loss.
     */
    private val _durationApproximate: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val durationApproximate: StateFlow<Boolean> = _durationApproximate.asStateFlow()

    /**
     * True from the first stop send until the stop-confirm job ends, or until a session reset.
     * requestHomeRecordingStart and bond recovery both refuse to proceed while it is set.
     */
    internal val _isStopping: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isStopping: StateFlow<Boolean> = _isStopping.asStateFlow()
    /**
     * Duration captured when the device confirms a stop or when a stop is judged failed. It is
     * zeroed when a home start begins and on link loss.
     */
    var lastConfirmedDurationMs: Long = 0L
        private set

    /** 录音控制相关命令失败时发出事件。 */
    private val _controlFailures = MutableSharedFlow<RecordingControlFailure>(extraBufferCapacity = 1)
    internal val controlFailures: SharedFlow<RecordingControlFailure> = _controlFailures.asSharedFlow()

    /**
     * Emitted when a stop cannot be sent because no client is available, or after the stop-confirm
     * loop and its re-check still see recording.
     */
    private val _stopFailedEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val stopFailedEvents = _stopFailedEvents.asSharedFlow()
    /**
     * Emits true for a recording or paused status reply, and false for an idle reply or a
     * recovered missed stop.
     */
    private val _deviceStatusConfirmed = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)
    val deviceStatusConfirmed = _deviceStatusConfirmed.asSharedFlow()

    // 把当前已接受的录音/暂停状态同步给 BleDeviceManager。
    private fun publishAcceptedDeviceState(sourceSession: DeviceSession?): RecordingStateAcceptance {
        // pauseKnown is the inverse of _pauseStateUnknown. The snapshot is taken once, so the
        // acceptance returned to the caller matches exactly what BleDeviceManager was told.
        val acceptance = RecordingStateAcceptance(
            sourceSession,
            _isRecording.value,
            _isPaused.value,
            !_pauseStateUnknown.value
        )
        BleDeviceManager.getInstance(context).observeAcceptedRecordingState(
            acceptance.sourceSession,
            acceptance.recording,
            acceptance.paused,
            acceptance.pauseKnown
        )
        return acceptance
    }

    /**
     * Decides whether a pause or resume request may start, and how a device report settles it. The
     * StateFlows below mirror its pending request for the UI.
     */
    private val pauseResumeArbiter = PauseResumeArbiter()
    private val _pauseResumePending = MutableStateFlow(PauseResumeArbiter.Pending.NONE)
    val pauseResumePending = _pauseResumePending.asStateFlow()
    private val _pauseResumeFailedEvents =
        MutableSharedFlow<PauseResumeArbiter.Pending>(extraBufferCapacity = 1)
    val pauseResumeFailedEvents = _pauseResumeFailedEvents.asSharedFlow()
    /**
     * Set from the firmware version (generic devices) or from BleDeviceManager (MR20).
     * requestPauseResume refuses while it is false.
     */
    internal val _pauseResumeSupported = MutableStateFlow(false)
    val pauseResumeSupported = _pauseResumeSupported.asStateFlow()
    /**
     * True when recording was adopted from a runtime report, which carries no pause bit. It blocks
     * pause and resume until a status reply or an acknowledged pause or resume clears it.
     */
    private val _pauseStateUnknown = MutableStateFlow(false)
    val pauseStateUnknown = _pauseStateUnknown.asStateFlow()
    /**
     * Session whose status query was held back because the file channel was busy while authority
     * was pending. It is cleared on submit, on the next non-busy query attempt, or by any
     * non-ambiguous authority resolution.
     */
    internal var deferredRecordingStatusSession: DeviceSession? = null
    /**
     * The session that recording state belongs to. Pause/resume reports, card status queries and
     * cached-client updates from any other session are ignored.
     */
    internal var recordingControlSession: DeviceSession? = null

    /**
     * Only the time since fileTransferInterruptedTime matters here. Start signals, and status
     * queries that are not forced, are skipped within 5000 ms of it.
     */
    internal var fileTransferInterrupted: Boolean = false
    internal var fileTransferInterruptedTime: Long = 0L

    /**
     * Receipt for an MR20 start that switched the device into app recording mode. Its phase
     * decides whether the mode is later restored. bondAppModeGeneration is mixed into every
     * BondAppModeScope, so invalidating it makes older scopes compare unequal.
     */
    private var bondAppModeReceipt: BondAppRecordingReceipt<BondAppModeScope?>? = null
    private var bondAppModeGeneration: Long = 0L
    private var bondModeRecoveryJob: Job? = null
    /**
     * Scope that the running recovery job serves. A repeated restore request for the same scope is
     * ignored while that job is active.
     */
    private var pendingBondModeRecoveryScope: BondAppModeScope? = null
    /**
     * Incremented per home start wait, so a 3-second timer from an earlier start sees a different
     * value and does nothing.
     */
    private var homeStartGeneration: Long = 0L

    /**
     * Control session last seen idle on an MR20. Runtime acceptance, historical recovery and
     * verified-idle detection all compare against it.
     */
    @Volatile private var mr20LastIdleSession: DeviceSession? = null
    private var mr20RuntimeQueryJob: Job? = null

    private var stopConfirmJob: Job? = null

    /**
     * Last claimed runtime message key and claim time. It is shared by the two delivery paths of
     * the same runtime report.
     */
    private val lastRuntimeSync = java.util.concurrent.atomic.AtomicReference<RuntimeSyncMark?>(null)

    /**
     * Elapsed time is derived as now minus recordingStartTime minus totalPausedDuration, all on
     * the elapsedRealtime clock. pauseStartTime is non-zero only while a pause is running.
     */
    private var recordingStartTime: Long = 0L
    private var pauseStartTime: Long = 0L
    private var totalPausedDuration: Long = 0L
    private var durationUpdateJob: Job? = null
    /**
     * UI-facing state and most timers run on the main dispatcher. The duration ticker runs on
     * Default and hops back to this scope for each update.
     */
    internal val coroutineScope = CoroutineScope(Dispatchers.Main)
    private val durationUpdateScope = CoroutineScope(Dispatchers.Default)

    /**
     * A status query that is not forced is skipped within statusQueryCooldown (5000 ms) of the
     * last successful send.
     */
    private var lastStatusQueryTime: Long = 0L
    private var pauseResumeAckJob: Job? = null
    private val statusQueryCooldown = 5000L

    /**
     * True from scheduling a post-stop file check until the newest check job completes. Home start
     * and bond-mode recovery wait on it.
     */
    private val _stopRecordingCheckPending = MutableStateFlow(false)
    val stopRecordingCheckPending = _stopRecordingCheckPending.asStateFlow()

    /**
     * SupervisorJob keeps the scope usable after one check job fails or is cancelled.
     */
    private val stopCheckScope = CoroutineScope(
        SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
    )
    /**
     * Each schedule takes the next number. Only the completion handler of the newest job may clear
     * the pending flag.
     */
    private val stopCheckGeneration = java.util.concurrent.atomic.AtomicLong(0)
    private val stopCheckJob = java.util.concurrent.atomic.AtomicReference<kotlinx.coroutines.Job?>(null)
    /**
     * Counts audio packets received while neither recording nor syncing, only to throttle the idle
     * log.
     */
    private val idleAudioNotifyCount = java.util.concurrent.atomic.AtomicLong(0)

    private var realtimeRecorder: RealtimeRecorder? = null
    private var recordingAuthorityTimeoutJob: Job? = null
    /**
     * True while the app must confirm with the device whether it is recording. It blocks home
     * start and bond recovery, and status queries arm a timeout while it is set.
     */
    internal val _recordingAuthorityPending = MutableStateFlow(false)
    val recordingAuthorityPending = _recordingAuthorityPending.asStateFlow()
    internal val recordingAuthority = RecordingAuthorityTracker()
    val awaitingInitialDeviceRecordingStatus: Boolean
        get() = recordingAuthority.awaitingInitialDeviceStatus
    private val _recordingStatusQueries = MutableStateFlow<RecordingStatusQuery?>(null)
    internal val recordingStatusQueries: StateFlow<RecordingStatusQuery?> = _recordingStatusQueries.asStateFlow()
    private val recordingStatusGeneration = java.util.concurrent.atomic.AtomicLong()
    /**
     * Starts at -5000 so the 5000 ms window after a boundary is closed at startup: at
     * elapsedRealtime 0, 0 - (-5000) = 5000, which is not below 5000.
     */
    @Volatile private var lastRecordingStatusBoundaryMs = -5_000L
    /**
     * The HERA_CLIP status query still waiting for its reply, matched by session and write serial.
     */
    @Volatile private var unansweredCardStatusQuery: RecordingStatusQuery? = null
    /**
     * Clears the published in-flight query after recordingAuthorityTimeoutMs unless a newer query
     * replaced it.
     */
    private var recordingStatusQueryPresentationJob: Job? = null
    private val recordingAuthorityTimeoutMs = 3_000L
    private val recordingAuthorityRetryGapMs = 2_000L
    private val stopRecordingCheckHandoffMs = 2_000L

    companion object {
        private const val TAG = "RecordingManager"
        /**
         * With 500, the idle audio log fires on the first packet and then on packets 500, 1000,
         * 1500 and so on.
         */
        private const val IDLE_AUDIO_LOG_EVERY = 500L
        private const val PAUSE_RESUME_ACK_TIMEOUT_MS = 10_000L
        private const val RUNTIME_SYNC_DEDUP_WINDOW_MS = 1_000L
        private const val STOP_CHECK_CANCEL_SETTLE_TIMEOUT_MS = 15_000L

        /**
         * Up to three stop sends 800 ms apart: sends at 0, 800 and 1600 ms, a status re-check at
         * 2400 ms, and the failure decision at 3200 ms.
         */
        private const val STOP_MAX_ATTEMPTS = 3
        private const val STOP_RESEND_INTERVAL_MS = 800L

        @Volatile
        private var INSTANCE: RecordingManager? = null

        /** 只读取已有实例，不会创建新实例。 */
        internal fun peekInstance(): RecordingManager? = INSTANCE

        fun getInstance(context: Context): RecordingManager {
            // Double-checked locking on a volatile field, so concurrent first calls still create a
            // single instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RecordingManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    init {
        // Kotlin runs property initializers and init blocks in textual order, so properties
        // declared below this block are not yet set here. initializeBoxSdk only launches
        // coroutines on Dispatchers.Main, which dispatches them to run after this call returns.
        initializeBoxSdk()
    }

    /**
     * Indirection for the mode-restore call. shouldContinue lets the restore stop once the
     * recovery scope is no longer current.
     */
    private val bondModeRestoreIo: suspend (DeviceSession, () -> Boolean) -> Unit = { session, shouldContinue ->
        BleDeviceManager.getInstance(context).restoreMr20AppRecordingMode(session, shouldContinue)
    }
    /**
     * Holds the scope of a stopped receipt awaiting the user's restore decision. It is cleared
     * when the decision is resolved, when recovery starts, or on invalidation.
     */
    private val _bondAppModeRecovery = MutableStateFlow<BondAppModeScope?>(null)
    val bondAppModeRecovery = _bondAppModeRecovery.asStateFlow()
    /**
     * True from a home start dispatch until a device start signal, a recording status reply, the
     * 3-second timeout, a failed send or link loss.
     */
    private val _homeStartPending = MutableStateFlow(false)
    val homeStartPending = _homeStartPending.asStateFlow()

    // 使之前发出的录音状态查询结果失效，并记下这次失效的时间点。
    private fun invalidateRecordingStatusEvidence() {
        // The generation bump makes any card-status write guard created earlier fail. The
        // timestamp opens a 5000 ms window in which HERA_CLIP status replies not tied to the
        // pending query are dropped.
        recordingStatusGeneration.incrementAndGet()
        lastRecordingStatusBoundaryMs = SystemClock.elapsedRealtime()
    }

    fun isRecordingStatusQueryInFlight(): Boolean {
        val manager = BleDeviceManager.getInstance(context)
        val query = _recordingStatusQueries.value
        // Returns false when no query is published. Otherwise RecordingStatusQuery.activeFor
        // decides, given the current session, client and clock.
        return query?.activeFor(
            manager.currentDeviceControlSession(),
            manager.getBleClient(),
            android.os.SystemClock.elapsedRealtime(),
        ) == true
    }


    /** 应用上下文 */
    @SuppressLint("StaticFieldLeak")


    private fun observeAcceptedStatusQuery(
        session: DeviceSession,
        client: BleClient,
        generation: Long,
    ) {
        val manager = BleDeviceManager.getInstance(context)
        // A query sent on a link that has since changed session, client or transport epoch is not
        // tracked, so its reply cannot be matched to it.
        if (
            manager.currentDeviceControlSession() != session ||
            manager.bleClient !== client ||
            client.currentSessionEpoch() != session.transportEpoch
        ) {
            return
        }

        // Only HERA_CLIP queries record the client's latest write serial.
        // observeStatusQueryResponse later requires the reply to carry the same serial.
        val wireSerial = client.latestCardStatusSubmission().takeIf {
            session.ref.type == DeviceType.HERA_CLIP
        }
        val query = RecordingStatusQuery(
            session = session,
            client = client,
            deadlineElapsedRealtimeMs = SystemClock.elapsedRealtime() + recordingAuthorityTimeoutMs,
            generation = generation,
            wireSerial = wireSerial
        )
        recordingStatusQueryPresentationJob?.cancel()
        if (session.ref.type == DeviceType.HERA_CLIP) {
            unansweredCardStatusQuery = query
        }
        _recordingStatusQueries.value = query
        // The identity check stops an older timer from clearing a newer query that replaced it
        // within the 3000 ms.
        recordingStatusQueryPresentationJob = coroutineScope.launch {
            kotlinx.coroutines.delay(recordingAuthorityTimeoutMs)
            if (_recordingStatusQueries.value === query) {
                _recordingStatusQueries.value = null
            }
        }
    }


    private fun observeStatusQueryResponse(sourceSession: DeviceSession?) {
        // Replies without a source session leave any tracked query alone, to expire through its
        // timer.
        sourceSession ?: return

        val cardQuery = unansweredCardStatusQuery
        if (sourceSession.ref.type == DeviceType.HERA_CLIP) {
            // Hera Clip 的回复只在与未回复查询的会话和提交序列都一致时才被接受。
            val replySerial = BleDeviceManager.getInstance(context)
                .bleClient
                ?.currentCardStatusReply() ?: return
            // A mismatched HERA_CLIP reply leaves both the unanswered query and the published
            // query in place.
            if (cardQuery == null || cardQuery.session != sourceSession || cardQuery.wireSerial != replySerial) {
                return
            }
            unansweredCardStatusQuery = null
        }

        val current = _recordingStatusQueries.value ?: return
        // A reply from another session keeps the current query published until its own timer
        // clears it.
        if (current.session != sourceSession) return
        _recordingStatusQueries.value = null
        recordingStatusQueryPresentationJob?.cancel()
        recordingStatusQueryPresentationJob = null
    }


    /**
     * 仅在会话、client 与状态代际仍一致且网关接受时写入卡片录音状态查询；
     * 写入提交后开始观察对应的回复。
     */
    internal fun submitCardRecordingStatusQuery(
        session: DeviceSession,
        client: BleClient,
        command: ByteArray,
        ownedFileBoundary: () -> Boolean = { false },
        didSubmit: () -> Unit = {}
    ): Boolean {
        val manager = BleDeviceManager.getInstance(context)
        // Captured before the write, so the guard fails if invalidateRecordingStatusEvidence runs
        // at any time before writeGuarded evaluates it.
        val expectedGeneration = recordingStatusGeneration.get()
        var lastRejection: String? = null
        // The guard evaluates every condition afresh each time writeGuarded calls it.
        // ownedFileBoundary is read once per evaluation and passed to the gate as a fixed value.
        val submitted = client.writeGuarded(
            bytes = command,
            guard = {
                val recordingSessionSame = recordingControlSession == session
                val currentSessionSame = manager.currentDeviceControlSession() == session
                val clientSame = manager.bleClient === client &&
                    bleClient === client
                val generationSame = recordingStatusGeneration.get() == expectedGeneration
                val unansweredForClient = unansweredCardStatusQuery
                    ?.belongsTo(session, client) == true
                val fileBusy = fileSyncCoordinator.isFileTransferChannelBusy()
                val boundaryOwned = ownedFileBoundary()
                val accepted = RecordingSessionGate.acceptsCardStatusQuery(
                    requestSession = session,
                    activeRecordingSession = recordingControlSession,
                    currentControlSession = manager.currentDeviceControlSession(),
                    sessionMatchesCurrentClient = clientSame,
                    statusGenerationCurrent = generationSame,
                    unansweredStatusQueryForClient = unansweredForClient,
                    fileTransferChannelBusy = fileBusy,
                    ownedFileBoundary = { boundaryOwned }
                )
                if (!accepted) {
                    // Lists every input of the gate decision. lastRejection logs a given
                    // combination once per call, even if writeGuarded evaluates the guard
                    // repeatedly.
                    val rejection = "recordingSame=$recordingSessionSame " +
                        "currentSame=$currentSessionSame clientSame=$clientSame " +
                        "generationSame=$generationSame unanswered=$unansweredForClient " +
                        "fileBusy=$fileBusy boundaryOwned=$boundaryOwned"
                    if (lastRejection != rejection) {
                        lastRejection = rejection
                        Log.i(TAG, "card_recording_status_query_rejected $rejection")
                    }
                }
                accepted
            },
            onRejected = {
                // 文件传输通道繁忙时只延后本轮状态确认。
                if (fileSyncCoordinator.isFileTransferChannelBusy()) {
                    // Other rejections are dropped without deferral; only a busy file channel
                    // records the session for a later status query.
                    deferRecordingStatusForBusyChannel(session)
                }
            },
            onSubmitted = {
                if (deferredRecordingStatusSession == session) deferredRecordingStatusSession = null
                observeAcceptedStatusQuery(session, client, expectedGeneration)
                Log.i(TAG, "card_recording_status_query_submitted")
                didSubmit()
            }
        )
        return submitted
    }


    private fun deferRecordingStatusForBusyChannel(session: DeviceSession?) {
        // Records a deferral only while authority is pending and the session is both the recording
        // session and the current control session.
        if (!_recordingAuthorityPending.value || session == null) return
        if (recordingControlSession != session ||
            BleDeviceManager.getInstance(context).currentDeviceControlSession() != session
        ) return

        deferredRecordingStatusSession = session
    }


    private fun initializeBoxSdk() {
        try {
            val manager = BleDeviceManager.getInstance(context)

            // 1. 监听当前设备在线事件 -> 缓存 BleClient 引用
            coroutineScope.launch {
                // A null event drops the cached client. An online event sets it only when its
                // session matches the recording session and is still current; otherwise the client
                // becomes null.
                manager.currentDeviceOnlineActions.collect { event ->
                    if (event == null) {
                        bleClient = null
                    } else {
                        bleClient = event.session.takeIf {
                            it == recordingControlSession && manager.currentDeviceControlSession() == it
                        }?.let {
                            event.client
                        }
                    }
                }
            }

            // 2. 监听当前设备控制会话变化 -> 清理本地状态
            coroutineScope.launch {
                // Any control session other than recordingControlSession, including null, drops
                // the client and the session and resets the recording state. After that reset the
                // stored session is null, so later non-null sessions also trigger it.
                manager.currentDeviceControlSessions.collect { event ->
                    if (event == null || event.session != recordingControlSession) {
                        bleClient = null
                        recordingControlSession = null
                        resetRecordingStatus()
                    }
                }
            }

            // 3. 设置录音监听器
            coroutineScope.launch {
                // StateFlow delivers the current value first and skips repeats, so the coordinator
                // sees each distinct recording flag once.
                _isRecording.collect { isRecording ->
                    fileSyncCoordinator.setRecordingInProgress(isRecording)
                }
            }

            // 4. 监听连接状态 -> 活动设备连接后接管录音会话
            coroutineScope.launch { collectBoxSdkState(manager) }

            // A failure while the collectors are being launched is only logged; the instance is
            // still created.
            Log.d(TAG, "RecordingManager Box SDK 初始化完成")
        } catch (e: Exception) {
            Log.e(TAG, "RecordingManager Box SDK 初始化失败", e)
        }
    }


    internal fun setupBleClientListener() {
        // 装回调前先捕获源 client、连接世代和控制会话,回调内据此判断是否仍属同一连接
        val sourceClient = bleClient
        val sourceEpoch = sourceClient?.currentSessionEpoch()
        val sourceControlSession = BleDeviceManager.getInstance(context).captureRecordingCallbackSource()
        Log.d("RecordingManager", "开始设置BleClient监听器")

        // 清理旧的RealtimeRecorder
        realtimeRecorder?.let { recorder ->
            recorder.setListener(null)
            recorder.setRecordingStopCallback(null)
            recorder.release()
        }

        // 创建新的RealtimeRecorder
        realtimeRecorder = RealtimeRecorder(context)
        Log.d("RecordingManager", "RealtimeRecorder初始化完成")

        realtimeRecorder?.setListener(object : RealtimeRecorder.Listener {
            override fun onRecordingStarted(fileName: String) {
                Log.d("RecordingManager", "设备开始录音: ${DiagnosticToken.fileToken(fileName)}")
                startRecordingFromDeviceSignal("RealtimeRecorder.onRecordingStarted")
            }
            
            override fun onRecordingStopped(file: File) {
                Log.d("RecordingManager", "设备停止录音: ${DiagnosticToken.fileToken(file.name)}")
                // Resets the timing and schedules the file check. Unlike
                // handleDeviceRecordingStopped, it does not resolve authority, bump the file
                // revision or publish device state.
                _isRecording.value = false
                _isPaused.value = false
                _recordingDuration.value = 0L
                totalPausedDuration = 0L
                pauseStartTime = 0L
                stopDurationUpdateTimer()
                scheduleStopRecordingFileCheck("录音停止回调")
            }
            
            override fun onRecordingError(error: String) {
                Log.e("RecordingManager", "录音错误: $error")
                // The same reset as a stop, without scheduling a file check.
                _isRecording.value = false
                _isPaused.value = false
                _recordingDuration.value = 0L
                totalPausedDuration = 0L
                pauseStartTime = 0L
                stopDurationUpdateTimer()
            }
            
            override fun onAudioDataReceived(dataSize: Int) {
                // 根据音频数据接收情况更新录音时长
                updateRecordingDuration()
            }
        })

        // 初始化FileSyncCoordinator
        initializeFileSyncCoordinator()

        // 设置录音停止回调，用于自动文件检查
        realtimeRecorder?.setRecordingStopCallback(object : RealtimeRecorder.RecordingStopCallback {
            override fun onRecordingStopped(fileName: String) {
                Log.d("RecordingManager", "收到录音停止回调: ${DiagnosticToken.fileToken(fileName)}")
                // This callback and onRecordingStopped above can both schedule a check for one
                // stop. The later schedule cancels the earlier job, and only its own completion
                // clears the pending flag.
                scheduleStopRecordingFileCheck("录音结束")
            }
        })

        // 设置事件监听
        bleClient?.setRecordingTap(object : BleClient.Listener {
            override fun onConnected(gatt: BluetoothGatt) {
                Log.d("BLE_COMMUNICATION", "BLE设备已连接")

            }

            override fun onDisconnected() { onDisconnectedWithReason("BLE disconnected") }

            override fun onDisconnectedWithReason(reason: String) {
                coroutineScope.launch {
                    // Receives the captured client and session, so the check can tell whether the
                    // disconnect belongs to the link that is still current.
                    RecordingDisconnectCheck(this@RecordingManager, sourceClient, sourceControlSession, reason).execute()
                }
            }

            override fun onServicesReady() {
                Log.d("BLE_COMMUNICATION", "BLE服务已就绪")
            }

            override fun onCommandNotify(payload: ByteArray) {
                // 仅当 client、连接世代、控制会话都与装回调时一致,才把控制会话视为本回调来源
                val callbackSource = sourceControlSession?.takeIf {
                    bleClient === sourceClient &&
                        BleDeviceManager.getInstance(context).getBleClient() === sourceClient &&
                        sourceClient?.currentSessionEpoch() == sourceEpoch &&
                        BleDeviceManager.getInstance(context).currentDeviceControlSession() == it
                }
                // The raw text goes only to the parser. Logs use the sanitized form.
                val commandText = String(payload, Charsets.UTF_8)
                val safeCommand = BleProtocolLogSanitizer.sanitize(payload)
                Log.d("RecordingManager", "收到设备命令: ${safeCommand.text}")
                try {
                    // 解析MCU消息
                    val mcuMessage = McuMessageParser.parse(commandText)

                    Log.d("RecordingManager", "解析MCU消息成功: ${mcuMessage.javaClass.simpleName}")

                    // 只有来自当前连接的固件版本消息才触发 Pause/Resume 能力更新。
                    if (mcuMessage is McuMessage.Firmware && callbackSource != null) {
                        updatePauseResumeCapability(mcuMessage.version)
                    }
                    
                    when (mcuMessage) {
                        is McuMessage.PauseOk -> {
                            // 设备确认暂停,交给录音状态广播处理
                            handleDeviceRecordingStateBroadcast(
                                reported = PauseResumeArbiter.DeviceState.PAUSED,
                                mcuMessage = mcuMessage,
                                sourceSession = callbackSource
                            )
                        }
                        is McuMessage.ResumeOk -> {
                            // 设备确认继续录音,交给录音状态广播处理
                            handleDeviceRecordingStateBroadcast(
                                reported = PauseResumeArbiter.DeviceState.RECORDING,
                                mcuMessage = mcuMessage,
                                sourceSession = callbackSource
                            )
                        }
                        is McuMessage.StartFile -> {
                            // 设备开始录音
                            Log.d("RecordingManager", "设备开始录音文件: ${DiagnosticToken.fileToken(mcuMessage.fileName)}")
                            val wasRecording = _isRecording.value
                            // The live-recording witness and the realtime recorder see StartFile
                            // only when the app accepted the start, so a start inside the 5000 ms
                            // interruption window reaches neither.
                            if (startRecordingFromDeviceSignal("MCU&STA", callbackSource)) {
                                noteImportLiveRecordingStart(mcuMessage.fileName, wasRecording)
                                forwardToRealtimeRecorder(mcuMessage)
                            }
                        }
                        is McuMessage.RecordingRuntime -> {
                            // 只处理来自当前连接的 RT 应答
                            if (callbackSource != null) {
                                // Runtime reports from a stale link are dropped before
                                // deduplication.
                                handleDeviceRecordingRuntime(mcuMessage, "recordingTap")
                            }
                        }
                        is McuMessage.RecordingRuntimeIdle -> {
                            // An idle runtime answer leaves recording state to the status-reply
                            // path.
                            Log.i("RecordingManager", "APP&RT 应答:设备未在录音(MCU&RT&0),不改状态")
                        }
                        is McuMessage.RecMode -> {
                            // 处理录音模式消息
                            Log.d("RecordingManager", "收到录音模式消息: ${mcuMessage.mode}")
                            when (mcuMessage.mode) {
                                "CON" -> {
                                    Log.d("RecordingManager", "设备当前录音模式为普通模式")
                                }
                                "CALL" -> {
                                    Log.d("RecordingManager", "设备当前录音模式为通话模式")
                                }
                                else -> {
                                    Log.w("RecordingManager", "未知的录音模式(parser 当前只产出 CALL/CON): ${mcuMessage.mode}")
                                }
                            }
                        }
                        is McuMessage.StopOk -> {
                            handleDeviceRecordingStopped("MCU&STO", mcuMessage, callbackSource)
                        }
                        is McuMessage.Battery -> {
                            // 电池消息在此不处理
                        }
                        is McuMessage.Space,
                        is McuMessage.UsbFileReadState -> {
                            // Storage-state messages go only to the file-sync coordinator, not to
                            // the realtime recorder.
                            Log.d("RecordingManager", "收到设备存储状态消息，转发给文件同步协调器: ${mcuMessage.javaClass.simpleName}")
                            handleMcuMessageForFileSync(mcuMessage, callbackSource)
                        }
                        is McuMessage.UsbFileReadRequest -> {
                            handleMcuMessageForFileSync(mcuMessage, callbackSource)
                        }
                        is McuMessage.BleUnbindOk -> {
                            // 解绑确认在此不处理
                        }
                        is McuMessage.Shut -> {
                            Log.d("BLE_COMMUNICATION", "Shut")
                            handleMcuMessageForFileSync(mcuMessage, callbackSource)
                        }
                        else -> {
                            // 交给文件同步处理
                            handleMcuMessageForFileSync(mcuMessage, callbackSource)

                            // 以下分类只影响日志输出
                            val isFileSyncMessage = mcuMessage is McuMessage.Status ||
                                                   mcuMessage is McuMessage.Dir ||
                                                   mcuMessage is McuMessage.DirSum ||
                                                   mcuMessage is McuMessage.FileInfo ||
                                                   mcuMessage is McuMessage.UploadLen ||
                                                   mcuMessage is McuMessage.UploadOver ||
                                                   mcuMessage is McuMessage.UploadErr ||
                                                   mcuMessage is McuMessage.DeleteOk ||
                                                   mcuMessage is McuMessage.DeleteErr ||
                                                   mcuMessage is McuMessage.StartFile

                            val isRecordingMessage = mcuMessage is McuMessage.RecMode ||
                                                   mcuMessage is McuMessage.PauseOk ||
                                                   mcuMessage is McuMessage.ResumeOk ||
                                                   mcuMessage is McuMessage.StopOk

                            // 将MCU消息传递给RealtimeRecorder处理
                            if (realtimeRecorder != null) {
                                Log.d("RecordingManager", "转发MCU消息给RealtimeRecorder: ${mcuMessage.javaClass.simpleName}")
                                realtimeRecorder?.handleMcuMessage(mcuMessage)
                            } else {
                                Log.e("RecordingManager", "RealtimeRecorder为null，无法处理MCU消息")
                            }

                            if (!isFileSyncMessage && !isRecordingMessage) {
                                Log.d("RecordingManager", "非文件同步和录音消息，已转发给RealtimeRecorder处理")
                            } else {
                                Log.d("RecordingManager", "文件同步或录音相关消息，已转发给RealtimeRecorder处理: ${mcuMessage.javaClass.simpleName}")
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("RecordingManager", "解析MCU消息失败: ${safeCommand.text}", e)
                }
            }

            override fun onAudioNotify(payload: ByteArray) {
                // 根据录音状态决定音频处理方式
                if (_isRecording.value) {
                    // 录音中：音频数据交给RealtimeRecorder处理
                    realtimeRecorder?.processAudioData(payload)
                } else if (fileSyncCoordinator.isFileSyncInProgress()) {
                    // 文件同步中：音频数据交给FileSyncCoordinator处理
                    fileSyncCoordinator.handleAudioData(payload)
                } else {
                    // 非录音/非同步的空闲态:两端都收,由各自按自身状态处理;日志按包数周期输出
                    val nIdleNotify = idleAudioNotifyCount.incrementAndGet()
                    // Logs the 1st packet and every 500th (500, 1000, ...), since idle audio can
                    // arrive in long runs.
                    if (nIdleNotify == 1L || nIdleNotify % IDLE_AUDIO_LOG_EVERY == 0L) {
                        Log.d("RecordingManager", "空闲状态收到音频 notify(累计 ${nIdleNotify} 包,${payload.size}B)，交两端按自身状态处理")
                    }
                    realtimeRecorder?.processAudioData(payload)
                    fileSyncCoordinator.handleAudioData(payload)
                }
            }

            override fun onWriteComplete(success: Boolean) {
                Log.d("RecordingManager", "命令写入完成: $success")
            }

            override fun onMtuChanged(mtu: Int, success: Boolean) {
                super.onMtuChanged(mtu, success)
            }

            override fun onError(error: String) {
                Log.e("BLE_COMMUNICATION", "BLE错误: $error")
            }
        })
    }


    /**
     * 转发MCU消息给RealtimeRecorder
     */
    private fun forwardToRealtimeRecorder(mcuMessage: McuMessage) {
        if (realtimeRecorder != null) {
            Log.d("RecordingManager", "转发MCU消息给RealtimeRecorder: ${mcuMessage.javaClass.simpleName}")
            realtimeRecorder?.handleMcuMessage(mcuMessage)
        } else {
            Log.e("RecordingManager", "RealtimeRecorder为null，无法处理MCU消息")
        }
    }


    /**
     * 统一入口：收到设备侧的"开始录音"信号后，把App层状态切换为录音中
     *
     * 调用方：
     * 1. RealtimeRecorder.onRecordingStarted
     * 2. McuMessage.StartFile
     *
     * 文件传输刚被中断后 5 秒内的信号会被忽略并返回 false。
     * 已经是录音中时不再重复设置，只打一行日志并发布设备状态。
     */
    private fun startRecordingFromDeviceSignal(
        source: String,
        sourceSession: DeviceSession? = null
    ): Boolean {
        // 收到设备侧开始信号，清掉 HOME pending
        _homeStartPending.value = false

        // With an interruption at 10 000 ms, a start signal at 13 000 ms gives 3000 < 5000 and is
        // skipped; one at 15 000 ms is accepted.
        if (fileTransferInterrupted && SystemClock.elapsedRealtime() - fileTransferInterruptedTime < 5000L) {
            Log.d("RecordingManager", "文件传输刚刚被中断，跳过$source 录音状态设置，避免错误设置录音状态")
            return false
        }
        // Runs before the already-recording check, so the receipt is confirmed on a repeated start
        // signal too.
        confirmBondAppModeStarted()
        
        if (_isRecording.value) {
            // Keeps the running timer. Republishing still lets BleDeviceManager see the acceptance
            // for this source session.
            Log.d("RecordingManager", "收到$source 开始录音信号，但App状态已经是录音中，保持当前计时")
            publishAcceptedDeviceState(sourceSession)
            return true
        }

        // A fresh start signal implies the device is not paused, so the pause bit becomes known
        // and any pending pause/resume wait is dropped without a failure event.
        cancelPauseResumeWait("$source 开始新录音")
        _pauseStateUnknown.value = false
        _isRecording.value = true
        _isPaused.value = false
        _durationApproximate.value = false
        recordingStartTime = SystemClock.elapsedRealtime()
        totalPausedDuration = 0L
        pauseStartTime = 0L
        startDurationUpdateTimer()

        // 设备端已经在录音，这里只让 App 状态追上来
        preemptFileSyncForRecording("$source 开始录音信号")

        // Published last, so BleDeviceManager sees the final recording state together with the
        // source session.
        publishAcceptedDeviceState(sourceSession)
        return true
    }

    
    fun handleMr20RecordingStarted(fileName: String, sourceSession: DeviceSession? = null) {
        // Records the file for the current session and cancels any runtime query in flight, since
        // the start message already names the file.
        observeMr20SessionFile(fileName)
        mr20RuntimeQueryJob?.cancel()
        Log.d(TAG, "MR20 设备开始录音文件: ${DiagnosticToken.fileToken(fileName)}")
        val recordingWasActive = _isRecording.value
        if (startRecordingFromDeviceSignal(source = "YJJ_DEV&STA", sourceSession = sourceSession)) {
            noteImportLiveRecordingStart(fileName, recordingWasActive)
        }
    }


    fun handleMr20VadStarted(sourceSession: DeviceSession? = null) {
        // A VAD start carries no file name, so an accepted start asks the device for its runtime
        // to learn the file and elapsed seconds.
        val accepted = startRecordingFromDeviceSignal(
            source = "YJJ_DEV&STA_BY_VAD",
            sourceSession = sourceSession
        )
        if (accepted) {
            requestDeviceRecordingRuntime("MR20 VAD 起录关联文件")
        }
    }


    fun handleMr20RecordingStopped(sourceSession: DeviceSession? = null) {
        // Stop evidence is persisted for the current control session, not the message's source
        // session. A storage failure is logged and the stop continues.
        BleDeviceManager.getInstance(context).currentDeviceControlSession()?.let { session ->
            runCatching {
                Mr20SessionStore.observeStop(context, session.ref.mac, session.toString())
            }.onFailure {
                Log.w(TAG, "MR20 stop evidence not persisted: ${it.javaClass.simpleName}")
            }
        }
        // Marks this session idle before the stop is handled, so runtime reports arriving later on
        // it can be refused.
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


    /**
     * The decision is delegated to Mr20RecordingAdapter with the live and last-idle sessions, link
     * readiness and the recording/stopping flags.
     */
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
        val liveSession = BleDeviceManager.getInstance(context).currentDeviceControlSession()
        // Computed before mr20LastIdleSession is updated. An idle report counts as verified when
        // the session was not already marked idle or the app still shows recording or pause; a
        // repeat idle on an idle session does not.
        val verifiedIdle = value == 0 &&
            (liveSession != mr20LastIdleSession || _isRecording.value || _isPaused.value)
        // A recording or paused report while the pause bit is unknown asks for runtime again, so
        // the pause position can be filled in.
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
        // handleDeviceStatusResponse treats idle while paused as normal and keeps the state, so a
        // paused MR20 reporting 0 is stopped explicitly first. The status call after it then sees
        // the app idle.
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
        // MR20 pause/resume reports are ignored unless the current session supports recording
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
        // Refused for a non-live session, or for a session already marked idle while the app is
        // not recording or is stopping (as Mr20RecordingAdapter decides).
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
        // Converted to the generic runtime message, so the same duration adoption applies as for
        // other devices.
        syncRecordingRuntimeFromDevice(Mr20RecordingAdapter.timing(message))
    }


    private fun observeMr20SessionFile(name: String) {
        // Does nothing without a current control session.
        BleDeviceManager.getInstance(context).currentDeviceControlSession()?.let {
            Mr20SessionStore.observeFile(context, it.ref.mac, it.toString(), name)
        }
    }


    fun handleMr20RecordingCapabilities() {
        val supported = BleDeviceManager.getInstance(context).supportsMr20RecordingControls()
        // A supported session that is already recording and not stopping asks for runtime, so the
        // taken-over duration can be corrected.
        _pauseResumeSupported.value = supported
        Log.i(TAG, "MR20 当前会话暂停/继续能力: supported=$supported")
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
        // Invalidated first, so status replies sent before the stop cannot bring recording back.
        invalidateRecordingStatusEvidence()
        DeviceImportLiveRecordingWitness.stop()
        confirmBondAppModeStopped()
        deviceFileRevisionCounter.incrementAndGet()
        Log.d(TAG, "收到设备停止录音确认($source)")
        // Captured before the duration is zeroed below.
        lastConfirmedDurationMs = _recordingDuration.value
        // Resolving authority here clears a pending confirmation left by a timed-out start or a
        // failed stop.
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
        // Every confirmed stop schedules the unsynced-file check. The StopOk is forwarded only
        // when the generic path supplied one.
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
        // Example key: a report at 42 seconds gives fileName#42. The first path to claim it syncs;
        // a second delivery within 1000 ms is skipped.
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
        val key = "${message.fileName}#${message.elapsedSeconds}"
        val existing = lastRuntimeSync.get() ?: return
        // compareAndSet against the mark just read, so a newer mark written by another path in
        // between is kept.
        if (existing.key == key) lastRuntimeSync.compareAndSet(existing, null)
    }


    /** 同一运行态消息在 1 秒内只允许认领一次。 */
    private fun claimRecordingRuntime(message: McuMessage.RecordingRuntime): Boolean {
        // The CAS loop retries when another thread changed the mark between the read and the
        // write. After 1000 ms the same key can be claimed again.
        val key = "${message.fileName}#${message.elapsedSeconds}"
        val now = SystemClock.elapsedRealtime()
        while (true) {
            val current = lastRuntimeSync.get()
            if (current != null && current.key == key && now - current.atElapsedRealtime < RUNTIME_SYNC_DEDUP_WINDOW_MS) return false
            if (lastRuntimeSync.compareAndSet(current, RuntimeSyncMark(key, now))) return true
        }
    }


    private fun noteImportLiveRecordingStart(
        fileName: String,
        recordingWasActive: Boolean
    ) {
        val bleManager = BleDeviceManager.getInstance(context)
        val epochSnapshot = AccountEpochGates.get(context).snapshot()
        // No witness entry is made unless the account epoch is open and an active device exists.
        // It is also skipped when no client session epoch is available.
        val scope = DeviceImportPresentationScope.of(
            accountEpoch = if (epochSnapshot.state == AccountEpochGate.State.OPEN) {
                epochSnapshot.generation
            } else {
                null
            },
            device = bleManager.activeDeviceRef.value
        ) ?: return
        val sessionEpoch = bleManager.bleClient?.currentSessionEpoch() ?: return
        DeviceImportLiveRecordingWitness.observeStart(
            scope = scope,
            epoch = sessionEpoch,
            name = fileName,
            wasRecording = recordingWasActive
        )
    }


    private fun syncRecordingRuntimeFromDevice(message: McuMessage.RecordingRuntime): Boolean {
        val nowEpochMs = System.currentTimeMillis()
        // A report claiming more seconds than have passed since the start time in the file name is
        // refused for timing.
        if (RecordingRuntimeSanity.exceedsWallClock(message.fileName, message.elapsedSeconds, nowEpochMs)) {
            val startMs = RecordingRuntimeSanity.parseStartEpochMs(message.fileName)
            val ceilingSec = startMs?.let { (nowEpochMs - it) / 1000 }
            Log.w(
                TAG,
                "[RT对账] 拒绝采纳:设备自报已录${message.elapsedSeconds}s > 墙钟上限${ceilingSec}s" +
                    "(文件${DiagnosticToken.fileToken(message.fileName)}起算),疑似固件时长翻倍bug,时长维持近似降级"
            )
            /**
             * RT 时长异常只代表时长不可信,录音本身仍在进行,
             * 不能因此忽略整帧让录音保持停止。
             */
            if (!_isRecording.value) {
                cancelPauseResumeWait("MCU&RT(脏时长)接管设备录音")
                _pauseStateUnknown.value = true
                _isRecording.value = true
                _isPaused.value = false
                _durationApproximate.value = true
                _recordingDuration.value = 0L
                recordingStartTime = SystemClock.elapsedRealtime()
                totalPausedDuration = 0L
                pauseStartTime = 0L
                startDurationUpdateTimer()
                preemptFileSyncForRecording("MCU&RT 录音运行态(脏时长)")
            }
            return true
        }
        RecordingRuntimeSanity.parseStartEpochMs(message.fileName)?.let { startMs ->
            Log.i(
                TAG,
                "[RT对账] 采纳:自报${message.elapsedSeconds}s,墙钟上限${(nowEpochMs - startMs) / 1000}s(文件" +
                    "${DiagnosticToken.fileToken(message.fileName)}起算)"
            )
        }
        // Negative seconds count as zero.
        val elapsedMs = message.elapsedSeconds.coerceAtLeast(0L) * 1000L
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // The local pause bit is trusted only when recording was already accepted with a known
        // pause state.
        val authoritativeRecording = _isRecording.value && !_pauseStateUnknown.value
        val authoritativePaused = authoritativeRecording && _isPaused.value

        // Runtime reports carry no pause bit, so a takeover marks it unknown and assumes not
        // paused until a status reply fills it in.
        if (!authoritativeRecording) {
            cancelPauseResumeWait("MCU&RT 接管设备录音运行态")
            if (!_pauseStateUnknown.value) {
                Log.w(
                    TAG,
                    "recordingState=ACTIVE_BUT_PAUSE_UNKNOWN:靠 MCU&RT 接管录音,RT 不带暂停位,待 STE 三态补齐"
                )
            }
            _pauseStateUnknown.value = true
            _isPaused.value = false
        }
        _isRecording.value = true
        _durationApproximate.value = false
        _recordingDuration.value = elapsedMs
        // Back-dates the start so calculateCurrentDuration continues from the device value.
        // Example: 42 s reported at elapsedRealtime 100 000 gives a start of 58 000, and one
        // second later the duration reads 43 000.
        recordingStartTime = (elapsedRealtime - elapsedMs).coerceAtLeast(0L)
        totalPausedDuration = 0L
        // When the app already knew it was paused, the duration freezes at the device value and
        // the pause restarts from now.
        pauseStartTime = if (authoritativePaused) elapsedRealtime else 0L
        if (authoritativePaused) stopDurationUpdateTimer() else startDurationUpdateTimer()
        preemptFileSyncForRecording("MCU&RT 录音运行态")
        return true
    }


    private fun currentBondAppModeScope(): BondAppModeScope? {
        val account = AccountEpochGates.get(context).snapshot()
        // Null unless the account gate is open, no identity cleanup is pending, an owner
        // fingerprint exists and a control session exists.
        if (account.state != AccountEpochGate.State.OPEN ||
            account.pendingIdentityCleanup ||
            account.ownerFingerprint == null
        ) return null
        return BleDeviceManager.getInstance(context).currentDeviceControlSession()
            ?.let { BondAppModeScope(account, it, bondAppModeGeneration) }
    }


    internal fun invalidateBondAppModeRecovery() {
        // Drops every part of a recovery: the receipt, any running restore, its pending scope and
        // the UI prompt.
        bondAppModeGeneration += 1
        bondModeRecoveryJob?.cancel()
        bondModeRecoveryJob = null
        pendingBondModeRecoveryScope = null
        bondAppModeReceipt = null
        _bondAppModeRecovery.value = null
    }


    private fun showBondAppModeRecoveryFailure() {
        val manager = BleDeviceManager.getInstance(context)
        // The failure toast is shown only while the app is in the foreground.
        if (manager.isAppInForeground()) {
            ToastHelper.showMessage(context, R.string.bond_app_mode_recovery)
        }
    }


    private fun confirmBondAppModeStarted() {
        // A start signal while the receipt is still PREPARED or already STOPPED discards the
        // receipt and all recovery state.
        if (bondAppModeReceipt?.phase in setOf(
                BondAppRecordingReceipt.Phase.PREPARED,
                BondAppRecordingReceipt.Phase.STOPPED
            )) {
            invalidateBondAppModeRecovery()
            return
        }
        // Otherwise the receipt is confirmed against the current scope, and a started toast is
        // shown only when that succeeds in the foreground.
        if (bondAppModeReceipt?.confirmStarted(currentBondAppModeScope()) == true &&
            BleDeviceManager.getInstance(context).isAppInForeground()
        ) {
            ToastHelper.showMessage(context, R.string.bond_app_recording_started)
        }
    }


    private fun confirmBondAppModeStopped() {
        val foreground = BleDeviceManager.getInstance(context).isAppInForeground()
        // A confirmed stop publishes the receipt's scope, so the UI can offer the restore
        // decision.
        if (bondAppModeReceipt?.confirmStopped(currentBondAppModeScope(), foreground) == true) {
            _bondAppModeRecovery.value = bondAppModeReceipt?.scope
        }
    }


    internal fun resolveBondAppModeRecovery(expected: BondAppModeScope, restore: Boolean) {
        val manager = BleDeviceManager.getInstance(context)
        // Acts only on a STOPPED receipt for exactly this scope while recovery is still current;
        // otherwise the call does nothing.
        val receipt = bondAppModeReceipt
            ?.takeIf { it.scope == expected && it.phase == BondAppRecordingReceipt.Phase.STOPPED }
            ?.takeIf { bondModeRecoveryStillCurrent(expected, manager) } ?: return
        // Declining cancels any running restore. The receipt and prompt are cleared only if the
        // receipt accepts consumption.
        if (!restore) {
            bondModeRecoveryJob?.cancel()
            bondModeRecoveryJob = null
            pendingBondModeRecoveryScope = null
            if (receipt.consume(
                    currentBondAppModeScope(),
                    manager.isAppInForeground(),
                    true
                )
            ) {
                bondAppModeReceipt = null
                _bondAppModeRecovery.value = null
            }
            return
        }
        // A repeated restore for the scope already being restored is ignored while that job runs.
        if (pendingBondModeRecoveryScope == expected &&
            bondModeRecoveryJob?.isActive == true
        ) return
        pendingBondModeRecoveryScope = expected
        // The prompt is hidden as soon as restore is chosen, before the device is touched.
        _bondAppModeRecovery.value = null
        bondModeRecoveryJob = coroutineScope.launch {
            // Clears the pending state only if it still belongs to this scope, so a newer
            // recovery's state is kept.
            fun clearPendingRecovery() {
                if (pendingBondModeRecoveryScope == expected) {
                    pendingBondModeRecoveryScope = null
                    bondModeRecoveryJob = null
                }
            }
            /** 等停录检查、文件传输和录音设置都空闲后再恢复 APP 模式。 */
            try {
                // Keeps trying while recovery stays current and this receipt has not been
                // replaced. Leaving the loop for either reason abandons the restore.
                while (bondModeRecoveryStillCurrent(expected, manager) &&
                    bondAppModeReceipt === receipt
                ) {
                    // Polls every 50 ms while a stop check, a file transfer or an MR20 settings
                    // change is running.
                    if (_stopRecordingCheckPending.value ||
                        fileSyncCoordinator.isFileTransferChannelBusy() ||
                        manager.isMr20RecordingSettingsInProgress()
                    ) {
                        delay(50)
                        continue
                    }
                    if (!receipt.consume(
                            currentBondAppModeScope(),
                            manager.isAppInForeground(),
                            true
                        )) {
                        /** 回执未能消费时放弃恢复。 */
                        return@launch
                    }
                    // The receipt is consumed and dropped before the device call, so a second
                    // request cannot restore twice.
                    bondAppModeReceipt = null
                    bondModeRestoreIo(expected.session) { bondModeRecoveryStillCurrent(expected, manager) }
                    // Feedback is published only if recovery is still current after the restore
                    // and the device now reports SMART mode.
                    if (bondModeRecoveryStillCurrent(expected, manager) &&
                        manager.deviceRuntimeStatus.value.recordingMode == Mr20DeviceRecordingMode.SMART
                    ) {
                        Mr20ModeFeedbackEvents.publish(
                            Mr20ModeFeedback(expected.session, Mr20DeviceRecordingMode.SMART)
                        )
                    }
                    return@launch
                }
                if (bondAppModeReceipt === receipt) bondAppModeReceipt = null
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // Other failures show the toast only when the scope has not moved on.
                if (currentBondAppModeScope() == expected) showBondAppModeRecoveryFailure()
            } finally {
                clearPendingRecovery()
            }
        }
    }


    // ==================== 录音控制 ====================

    private fun bondModeRecoveryStillCurrent(expected: BondAppModeScope, manager: BleDeviceManager): Boolean =
        currentBondAppModeScope() == expected &&
            manager.isAppInForeground() &&
            !_recordingAuthorityPending.value &&
            !_isRecording.value &&
            !_isStopping.value &&
            !_homeStartPending.value


    /** 判断当前设备的录音存储空间是否已满。 */
    fun currentDeviceStorageFull(): Boolean {
        val manager = BleDeviceManager.getInstance(context)
        val isMr20 = manager.currentDevice.value?.deviceType == DeviceType.MR20
        // The device free space in megabytes comes from runtime status and may be null. The
        // app-side fallback is truncated to an Int.
        val deviceFree = manager.deviceRuntimeStatus.value.storage?.freeMb
        return RecordingChannelPolicy.storageFull(
            isMr20 = isMr20,
            deviceFreeSpaceMb = deviceFree,
            fallbackAppFreeSpaceMb = fileSyncCoordinator.fileSyncManager.currentRecordingFreeSpaceMb().toInt()
        )
    }


    /**
     * 首页发起开始录音。
     *
     * 非 MR20 设备直接发送开始录音指令；MR20 设备先准备 App 录音模式，再在准入条件仍成立时写入起录指令。
     * 发出后等待设备回执，3 秒内未确认则向设备重新查询录音状态。
     *
     * @return `true` 表示起录指令已发出；`false` 表示当前连接/设备状态不允许开始录音或发送失败。
     */
    suspend fun requestHomeRecordingStart(
        expected: DeviceSession,
        admission: () -> Boolean = { true }
    ): Boolean {
        val manager = BleDeviceManager.getInstance(context)
        // Any one condition refuses the start without sending: wrong session, link not ready, OTA,
        // unbind, MR20 settings change, full storage, busy file channel, pending authority,
        // recording, stopping, a pending home start or stop check, or a device without remote
        // start.
        if (manager.currentDeviceControlSession() != expected ||
            !manager.isControlLinkReady() ||
            manager.isOtaInProgress() ||
            manager.isDeviceUnbindInProgress() ||
            manager.isMr20RecordingSettingsInProgress() ||
            currentDeviceStorageFull() ||
            fileSyncCoordinator.isFileTransferChannelBusy() ||
            _recordingAuthorityPending.value ||
            _isRecording.value ||
            _isStopping.value ||
            _homeStartPending.value ||
            _stopRecordingCheckPending.value ||
            !recordingControlAccess().remoteStartStop
        ) {
            return false
        }
        if (expected.ref.type != DeviceType.MR20) {
            var sent = false
            // Pending is set before the write, so a start signal arriving during the send clears
            // it. When the send fails the flag is cleared, and the 3-second timer then finds
            // nothing pending and does nothing.
            beginHomeRecordingWait(expected) { sent = startRecording() }
            if (!sent) {
                _homeStartPending.value = false
                Log.w("RecordingManager", "首页起录指令未发出，按失败返回")
                return false
            }
            return true
        }
        // Any earlier recovery is dropped first. The new generation is then part of the scope
        // captured below.
        invalidateBondAppModeRecovery()
        val scope = currentBondAppModeScope()?.takeIf { it.session == expected } ?: return false
        // Re-checked by the prepare step, by its callback and by the write guard, so a change in
        // any condition between those steps stops the start.
        val gate: () -> Boolean = {
            admission() &&
                currentBondAppModeScope() == scope &&
                manager.isAppInForeground() &&
                manager.isControlLinkReady() &&
                !manager.isOtaInProgress() &&
                !manager.isDeviceUnbindInProgress() &&
                !currentDeviceStorageFull() &&
                !fileSyncCoordinator.isFileTransferChannelBusy() &&
                !_stopRecordingCheckPending.value &&
                recordingControlAccess().remoteStartStop
        }
        return try {
            // createReceipt 为 true 时为本次起录新建回执
            manager.prepareMr20AppRecordingStart(expected, gate) { createReceipt ->
                if (!gate() || _recordingAuthorityPending.value || _isRecording.value || _isStopping.value) {
                    false
                } else {
                    // A new receipt is created only when the prepare step asks for one.
                    if (createReceipt) bondAppModeReceipt = BondAppRecordingReceipt(scope)
                    val client = manager.bleClient
                    val sent = client != null && client.writeGuarded(
                        Mr20DeviceProtocol().buildStartRecord(),
                        {
                            // The write guard also refuses while authority is pending or the app
                            // is recording or stopping.
                            gate() &&
                                !_recordingAuthorityPending.value &&
                                !_isRecording.value &&
                                !_isStopping.value
                        },
                        {
                            // This lambda, when invoked for the same scope, drops recovery, clears
                            // the pending start and shows the failure toast. The next lambda arms
                            // the receipt.
                            if (currentBondAppModeScope() == scope) {
                                invalidateBondAppModeRecovery()
                                _homeStartPending.value = false
                                showBondAppModeRecoveryFailure()
                            }
                        },
                        { bondAppModeReceipt?.armStart(scope) }
                    )
                    // Only a sent command starts the 3-second wait; a send that fails drops
                    // recovery and shows the failure toast.
                    if (sent) beginHomeRecordingWait(expected)
                    else {
                        invalidateBondAppModeRecovery()
                        showBondAppModeRecoveryFailure()
                    }
                    sent
                }
            }
        } catch (error: CancellationException) {
            // On cancellation recovery is dropped and the cancellation is rethrown; other
            // exceptions return false with the failure toast.
            invalidateBondAppModeRecovery()
            throw error
        } catch (error: Exception) {
            invalidateBondAppModeRecovery()
            showBondAppModeRecoveryFailure()
            false
        }
    }


    private fun beginHomeRecordingWait(expected: DeviceSession, dispatch: () -> Unit = {}) {
        // Zeroed so a stale duration from the previous recording is not shown for the new one.
        lastConfirmedDurationMs = 0L
        homeStartGeneration += 1
        val generation = homeStartGeneration
        _homeStartPending.value = true
        dispatch()
        coroutineScope.launch {
            delay(3_000)
            // Example: two starts in a row make the generation 2, so the first start's timer sees
            // 2 ≠ 1 and does nothing.
            if (_homeStartPending.value && homeStartGeneration == generation) {
                _homeStartPending.value = false
                // After a session change the timer only clears the pending flag.
                if (BleDeviceManager.getInstance(context).currentDeviceControlSession() != expected) return@launch
                invalidateBondAppModeRecovery()
                if (expected.ref.type == DeviceType.MR20) showBondAppModeRecoveryFailure()
                // A start with no device answer within 3 s switches to authority confirmation and
                // sends a forced status query.
                recordingAuthority.requireCommandConfirmation()
                _recordingAuthorityPending.value = true
                refreshRecordingStatusFromDevice()
            }
        }
    }


    /**
     * 发送开始录音指令
     *
     * @return 指令是否已发出（设备未开放起录、已在录音中或设备未连接时返回 false）。
     */
    fun startRecording(): Boolean {
        if (!recordingControlAccess().remoteStartStop) {
            Log.w("RecordingManager", "当前设备未开放 App 主动起录，domain 层拒绝请求")
            return false
        }

        if (_isRecording.value) {
            Log.w("RecordingManager", "已经在录音中")
            return false
        }

        // 确保bleClient和realtimeRecorder已初始化
        if (bleClient == null) {
            Log.e("RecordingManager", "设备未连接，尝试重新获取BleClient")
            // 尝试重新获取BleClient
            val manager = BleDeviceManager.getInstance(context)
            bleClient = manager.bleClient
            connectionManager = manager.connectionManager
            if (bleClient == null) {
                Log.e("RecordingManager", "设备未连接，无法开始录音")
                return false
            }
            Log.d("RecordingManager", "重新获取BleClient成功")
            // 重新设置监听器
            setupBleClientListener()
        }

        // 如果realtimeRecorder还未初始化，尝试初始化
        if (realtimeRecorder == null) {
            Log.d("RecordingManager", "RealtimeRecorder未初始化，重新初始化")
            setupBleClientListener()
        }

        Log.d("RecordingManager", "请求设备开始录音")

        // 发送开始录音指令
        return sendStartRecordingCommand()
    }


    /**
     * 暂停/继续录音
     */
    fun pauseRecording(): Boolean = requestPauseResume(PauseResumeArbiter.Pending.PAUSE)


    fun resumeRecording(): Boolean = requestPauseResume(PauseResumeArbiter.Pending.RESUME)


    fun stopRecording(forceDeviceStop: Boolean = false) { // 用户主动请求停止录音
        // 当前设备不允许 App 主动启停录音时，直接拒绝停录请求。
        if (!recordingControlAccess().remoteStartStop) {
            Log.w(TAG, "当前设备未开放 App 主动停录，domain 层拒绝请求")
            return
        }
        // Decides below whether a forced stop that finds no client restores the local idle state.
        val wasRecording = _isRecording.value
        if (!_isRecording.value && !forceDeviceStop) {
            Log.w(TAG, "当前未在录音")
            return
        } else if (!_isRecording.value) {
            // 本地状态未在录音但要求强制停录：先将本地置为录音中，再进入停录流程。
            Log.w(TAG, "本地未在录音,但用户已请求停录,强制进入设备停录闭环")
            // A forced stop marks the app as recording, so the confirm loop's recording check
            // sends at least one stop. The duration is marked approximate and a missing start time
            // is set to now.
            _isRecording.value = true
            _isPaused.value = false
            _durationApproximate.value = true
            if (recordingStartTime == 0L) recordingStartTime = android.os.SystemClock.elapsedRealtime()
        }
        if (_isStopping.value) {
            Log.d(TAG, "停止录音已在进行中,忽略重复请求")
            return
        }
        // Any pending pause or resume is dropped, and MR20 runtime queries are cancelled, so
        // neither can change state during the stop.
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
                // Without a client the forced marking is undone and a stop failure is emitted.
                if (!wasRecording) _isRecording.value = false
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
        // Devices with no current entry are looked up as DeviceType.UNKNOWN.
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
                // The loop stops early once a StopOk clears _isRecording. Each pass sends once and
                // then waits 800 ms.
                while (isActive && _isRecording.value && attemptCount < STOP_MAX_ATTEMPTS) {
                    attemptCount += 1
                    Log.d(TAG, "发送停止录音命令(第 $attemptCount/3 次)")
                    sendStopRecordingCommand()
                    delay(STOP_RESEND_INTERVAL_MS)
                }

                // 重发 3 次后仍在录音：先查询设备真实状态，再决定是否判定失败
                if (_isRecording.value) {
                    Log.w(TAG, "停止录音重发 3 次仍未收到 StopOk,发送 APP&STE 复核设备真实状态")
                    queryDeviceRecordingStatus(true)
                    delay(800L)
                    // 二次确认：复核后 _isRecording 仍是 true 才真正判失败
                    if (_isRecording.value) {
                        Log.e(TAG, "复核后设备仍在录音,停止失败")
                        // Here confirmed marks that the stop has been judged failed after the
                        // status re-check.
                        confirmed = true
                    }
                }
            } finally {
                // 仅当本 job 仍是当前轮时才重置 _isStopping,避免覆盖新一轮已置 true 的状态。
                if (coroutineContext[Job] === stopConfirmJob) {
                    _isStopping.value = false
                }
            }
            // Runs after _isStopping is cleared, and only when this job was not cancelled and the
            // session is unchanged. Recording is left on, authority confirmation is required and
            // the device is queried again.
            if (confirmed && isActive &&
                BleDeviceManager.getInstance(context).currentDeviceControlSession() == requestSession) {
                lastConfirmedDurationMs = _recordingDuration.value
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
        // Always forced, so the cooldown, interruption window and pause checks are skipped.
        queryDeviceRecordingStatus(true)
    }


    /** 发送开始录音命令 */
    private fun sendStartRecordingCommand(): Boolean {
        // Returns false with no client, a failed write or an exception. The app state waits for
        // the device's start signal.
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
    /** The local pause/resume state the arbiter checks a request or a device report against. */
    private fun stablePauseResumeState(): PauseResumeArbiter.Stable = when {
        // Stopping is checked first, so it wins over any recording or pause state.
        _isStopping.value -> PauseResumeArbiter.Stable.STOPPING
        !_isRecording.value -> PauseResumeArbiter.Stable.IDLE
        _isPaused.value -> PauseResumeArbiter.Stable.PAUSED
        else -> PauseResumeArbiter.Stable.RECORDING
    }

    /** 暂停/继续能力随固件版本确定。 */
    private fun updatePauseResumeCapability(firmwareVersion: String) {
        // Generic devices derive support from the firmware version string. A message from a stale
        // link does not reach here.
        val supported = RecordingCapability.supportsPauseResume(firmwareVersion)
        _pauseResumeSupported.value = supported
        Log.i(TAG, "暂停/继续能力: supported=$supported")
    }

    /**
     * Sends a pause or resume and waits for the device's ACK; the edge commits only when the device
     * confirms it, and a missing ACK or a failed write is reported on [pauseResumeFailedEvents].
     */
    private fun requestPauseResume(request: PauseResumeArbiter.Pending): Boolean {
        // Refused while support is off or the pause bit is unknown, since the arbiter would have
        // no reliable starting state.
        if (!_pauseResumeSupported.value || _pauseStateUnknown.value) {
            Log.w(TAG, "暂停/继续不可用: supported=${_pauseResumeSupported.value}, unknown=${_pauseStateUnknown.value}")
            return false
        }
        val stable = stablePauseResumeState()
        val decision = if (request == PauseResumeArbiter.Pending.PAUSE) {
            pauseResumeArbiter.requestPause(stable)
        } else {
            pauseResumeArbiter.requestResume(stable)
        }
        if (decision != PauseResumeArbiter.Decision.ACCEPTED) {
            Log.w(TAG, "暂停/继续请求被拒绝: $request, $decision")
            return false
        }
        // Pending is published before the write, so the UI shows the request at once. A failed
        // write rolls it back and emits a failure.
        _pauseResumePending.value = pauseResumeArbiter.pending
        val sent = if (request == PauseResumeArbiter.Pending.PAUSE) {
            sendPauseRecordingCommand()
        } else {
            sendResumeRecordingCommand()
        }
        if (!sent) {
            pauseResumeArbiter.onWriteFailed()
            _pauseResumePending.value = PauseResumeArbiter.Pending.NONE
            _pauseResumeFailedEvents.tryEmit(request)
            return false
        }
        pauseResumeAckJob?.cancel()
        // Any earlier ACK timer is replaced. After 10 000 ms without a device report the arbiter
        // decides whether the request failed.
        pauseResumeAckJob = coroutineScope.launch {
            delay(PAUSE_RESUME_ACK_TIMEOUT_MS)
            if (pauseResumeArbiter.onTimeout() != PauseResumeArbiter.TimeoutOutcome.IGNORED) {
                Log.w(TAG, "暂停/继续 ACK 超时: $request")
                _pauseResumePending.value = PauseResumeArbiter.Pending.NONE
                _pauseResumeFailedEvents.tryEmit(request)
            }
        }
        return true
    }

    /** Drops a pending pause/resume wait without reporting a failure. */
    private fun cancelPauseResumeWait(reason: String) {
        pauseResumeAckJob?.cancel()
        pauseResumeAckJob = null
        // The pending state is cleared even when the arbiter had nothing to cancel.
        if (pauseResumeArbiter.cancel()) Log.d(TAG, "取消暂停/继续等待: $reason")
        _pauseResumePending.value = PauseResumeArbiter.Pending.NONE
    }

    /** The link is gone: a request still waiting for its ACK has failed. */
    private fun onPauseResumeLinkLost(reason: String) {
        // Read before cancelPauseResumeWait resets it, so the lost request can still be reported.
        val pending = pauseResumeArbiter.pending
        cancelPauseResumeWait(reason)
        if (pending != PauseResumeArbiter.Pending.NONE) _pauseResumeFailedEvents.tryEmit(pending)
    }

    private fun commitPaused() {
        if (_isPaused.value) return
        // Computed before the paused flag is set, because calculateCurrentDuration returns the
        // stored value once paused.
        _recordingDuration.value = calculateCurrentDuration()
        _isPaused.value = true
        pauseStartTime = SystemClock.elapsedRealtime()
        stopDurationUpdateTimer()
    }

    private fun commitResumed() {
        if (!_isPaused.value) return
        // Example: a pause started at 50 000 and resumed at 62 000 adds 12 000 ms to
        // totalPausedDuration. The ticker restarts only while recording.
        if (pauseStartTime > 0L) totalPausedDuration += SystemClock.elapsedRealtime() - pauseStartTime
        pauseStartTime = 0L
        _isPaused.value = false
        if (_isRecording.value) startDurationUpdateTimer()
    }

    /** A device pause/resume report, applied through the arbiter so one ACK settles one request. */
    private fun handleDeviceRecordingStateBroadcast(
        reported: PauseResumeArbiter.DeviceState,
        mcuMessage: McuMessage,
        forwardToRealtime: Boolean = true,
        sourceSession: DeviceSession? = null,
    ) {
        // Reports without a session, or from a session other than recordingControlSession, are
        // ignored.
        if (sourceSession == null || sourceSession != recordingControlSession) {
            Log.d(TAG, "忽略非当前会话的暂停/继续广播: $reported")
            return
        }
        val outcome = pauseResumeArbiter.onDeviceState(reported, stablePauseResumeState())
        // The pending request is cleared unless the report was ignored for stopping or not
        // recording; in those cases its ACK timer keeps running.
        if (outcome != PauseResumeArbiter.Outcome.IGNORED_STOPPING &&
            outcome != PauseResumeArbiter.Outcome.IGNORED_NOT_RECORDING
        ) {
            pauseResumeAckJob?.cancel()
            pauseResumeAckJob = null
            _pauseResumePending.value = PauseResumeArbiter.Pending.NONE
        }
        when (outcome) {
            PauseResumeArbiter.Outcome.COMMIT_REQUESTED,
            PauseResumeArbiter.Outcome.COMMIT_DEVICE_INITIATED,
            PauseResumeArbiter.Outcome.COMMIT_SUPERSEDED -> {
                // Any committed pause or resume, whether requested or started by the device, makes
                // the pause bit known again.
                _pauseStateUnknown.value = false
                if (reported == PauseResumeArbiter.DeviceState.PAUSED) commitPaused() else commitResumed()
                publishAcceptedDeviceState(sourceSession)
            }
            else -> Log.d(TAG, "暂停/继续广播未改变状态: $outcome")
        }
        // Forwarded whatever the outcome, unless the caller turned forwarding off.
        if (forwardToRealtime) forwardToRealtimeRecorder(mcuMessage)
    }


    private fun calculateCurrentDuration(): Long {
        // When not recording, or when no start time is set, the stored duration is returned
        // unchanged.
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
        // Hops to the main scope. Only changes of at least 100 ms are published, which cuts
        // updates from the audio path.
        coroutineScope.launch {
            if (_isRecording.value && !_isPaused.value) {
                val currentDuration = calculateCurrentDuration()
                // 只有时长变化超过100ms才更新，避免频繁更新
                if (abs(currentDuration - _recordingDuration.value) >= 100) {
                    _recordingDuration.value = currentDuration
                }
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
        // The previous ticker is cancelled first, so only one runs. The loop also ends by itself
        // once recording stops or a pause begins.
        stopDurationUpdateTimer()
        durationUpdateJob = durationUpdateScope.launch {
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


    /**
     * 检查设备是否已连接
     */
    fun isDeviceConnected(): Boolean {
        // Reflects only whether a client is cached, not the link's actual state.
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
            fileSyncCoordinator.initialize(client)

            Log.d(TAG, "文件同步协调器初始化完成")
        }
    }


    /**
     * 启动自动文件检查服务
     */
    fun startAutoFileCheck() {
        Log.d(TAG, "启动自动文件检查")
        fileSyncCoordinator.startAutoFileCheck()
    }


    /**
     * 「停止录音」后异步检查设备未同步文件。
     *
     * 先等待文件同步的取消收尾完成，再确认活动设备与控制会话均未变化，
     * 才发起检查；检查发起后保留一段交接窗口再结束。
     */
    private fun scheduleStopRecordingFileCheck(reason: String) {
        // Set before the job is launched, so callers see the stop window as busy at once.
        _stopRecordingCheckPending.value = true
        // 代际号：只有最新一次调度的完成回调才能清除忙态
        val generation = stopCheckGeneration.incrementAndGet()
        // 在协程调度前固化当前活动设备与控制会话
        val deviceManager = BleDeviceManager.getInstance(context)
        // The active device and control session are fixed before the coroutine starts; the checks
        // inside compare against them.
        val scheduledFor = deviceManager.activeDeviceRef.value
        val stopSession = deviceManager.currentDeviceControlSession()
        // 仅在确认仍是同一控制会话后置位
        var channelSettled = false
        val job = stopCheckScope.launch {
            // Waits 800 ms, then up to 15 000 ms for the file-sync cancellation to settle. A
            // timeout gives up on this check.
            delay(800L)
            val settled = fileSyncCoordinator.awaitCancellationSettled(STOP_CHECK_CANCEL_SETTLE_TIMEOUT_MS)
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
            // Set only after the device and session are confirmed unchanged. The settled callback
            // receives it, so it can tell a skipped check from one that reached the channel.
            channelSettled = true
            // A card recording pause skips the file check, but the channel still counts as
            // settled.
            if (fileSyncCoordinator.hasCardRecordingPause()) {
                return@launch
            }
            Log.d(TAG, "$reason，检查设备未同步文件")
            fileSyncCoordinator.checkDeviceFilesAfterRecordingStop()
            // Keeps the busy flag for the 2000 ms handoff, so callers do not start work before the
            // check has begun.
            delay(stopRecordingCheckHandoffMs)
        }
        job.invokeOnCompletion {
            // Example: a second schedule makes the generation 2 and cancels job 1. Job 1's
            // completion sees 1 ≠ 2 and leaves the flag for job 2.
            if (stopCheckGeneration.get() != generation) return@invokeOnCompletion
            _stopRecordingCheckPending.value = false
            // The settled callback runs only when the session that scheduled the stop is still
            // current.
            if (deviceManager.currentDeviceControlSession() == stopSession) {
                fileSyncCoordinator.onRecordingStopCheckSettled(stopSession, channelSettled)
            }
            Log.d(TAG, "停录后文件检查已交接($reason),清除停录空窗忙态")
        }

        val previous = stopCheckJob.getAndSet(job)
        previous?.cancel()
    }


    /**
     * 显式切换设备时，按录音链路丢失处理
     */
    internal fun retireForExplicitDeviceSwitch() {
        resetAfterRecordingLinkLoss("explicit device switch")
    }


    /** 控制会话已变化：本地录音状态失去来源，复位为未录音。 */
    private fun resetRecordingStatus() {
        // Resets timing and flags, but leaves authority state, the approximate flag and the
        // recorder in place.
        stopDurationUpdateTimer()
        cancelPauseResumeWait("控制会话变化")
        _isRecording.value = false
        _isPaused.value = false
        _isStopping.value = false
        _recordingDuration.value = 0L
        recordingStartTime = 0L
        totalPausedDuration = 0L
        pauseStartTime = 0L
    }

    /**
     * 录音链路丢失后复位录音相关的会话、任务与状态
     */
    internal fun resetAfterRecordingLinkLoss(reason: String) {
        // The session is cleared first, so events still arriving no longer match it. The tap is
        // removed before the client is dropped, and the recorder loses its callbacks before
        // release.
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
        // Marked approximate, so a later takeover starts with an estimated duration until the
        // device reports seconds.
        _durationApproximate.value = true
        recordingStartTime = 0L
        totalPausedDuration = 0L
        pauseStartTime = 0L
        lastConfirmedDurationMs = 0L
        _homeStartPending.value = false
        // The tracker is told about the disconnect and the pending flag is cleared, so home start
        // is not blocked after reconnecting.
        recordingAuthority.onDisconnected()
        _recordingAuthorityPending.value = false
    }


    private fun resolveRecordingAuthority(reason: String, resolution: RecordingAuthorityTracker.Resolution) {
        // Any decisive answer ends a busy-channel deferral. An ambiguous answer keeps the deferral
        // and the pending state.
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

            // The pending flag is cleared without touching the timeout job.
            RecordingAuthorityTracker.Resolution.ALREADY_RESOLVED -> {
                _recordingAuthorityPending.value = false
            }

            RecordingAuthorityTracker.Resolution.AMBIGUOUS_KEEP_PENDING -> {
                Log.w(TAG, "录音权威应答有歧义($reason):保持「待确认」忙态,不允许后台省电断连")
            }
        }
    }


    private fun scheduleRecordingAuthorityTimeout() {
        recordingAuthorityTimeoutJob?.cancel()
        // After 3000 ms the tracker chooses between retrying, keeping pending after exhaustion, or
        // ignoring.
        recordingAuthorityTimeoutJob = coroutineScope.launch {
            delay(recordingAuthorityTimeoutMs)
            when (val action = recordingAuthority.onQueryTimeout()) {
                RecordingAuthorityTracker.TimeoutAction.RETRY -> {
                    Log.w(
                        TAG,
                        "录音权威查询超时,重试第 ${recordingAuthority.retries}/2 次(仍按「忙」处理,不当空闲)"
                    )
                    delay(recordingAuthorityRetryGapMs)
                    // Cleared before the query because queryDeviceRecordingStatus arms a timeout
                    // only when no active job is stored, and this coroutine is still active.
                    recordingAuthorityTimeoutJob = null
                    queryDeviceRecordingStatus(true)
                }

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
        fileSyncCoordinator.switchToWifiTransfer()
    }


    /**
     * 处理MCU消息，用于文件同步
     */
    fun handleMcuMessageForFileSync(message: McuMessage, sourceSession: DeviceSession? = null) {
        // The source session is passed through, so the coordinator can apply its own session
        // check.
        fileSyncCoordinator.handleMcuMessage(message, sourceSession)
    }


    /**
     * 清理文件同步协调器
     */
    fun cleanupFileSyncCoordinator() {
        Log.d(TAG, "清理文件同步协调器")
        fileSyncCoordinator.cleanup()
    }


    /**
     * 带冷却时间的设备录音状态查询
     * @param force 强制查询（跳过冷却时间、文件传输中断和暂停检查）
     */
    internal fun queryDeviceRecordingStatus(force: Boolean = false) {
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

            // A busy file channel blocks even forced queries; the session is recorded for a later
            // query only while authority is pending.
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
            // HERA_CLIP queries go through the guarded card path, which tracks the query itself.
            // Other devices use a plain write and are tracked after it succeeds.
            val responseWasSubmitted = if (isHeraClip && currentSession != null && currentClient != null) {
                submitCardRecordingStatusQuery(currentSession, currentClient, cmd)
            } else {
                currentClient?.write(cmd) == true
            }
            if (responseWasSubmitted) {
                if (!isHeraClip && currentSession != null && currentClient != null) {
                    observeAcceptedStatusQuery(currentSession, currentClient, recordingStatusGeneration.get())
                }
                Log.d(TAG, "发送查询录音状态命令成功: ${String(cmd)}")
                // 记录最后查询时间
                lastStatusQueryTime = now
                if (_recordingAuthorityPending.value && recordingAuthorityTimeoutJob?.isActive != true) {
                    scheduleRecordingAuthorityTimeout()
                }
            } else {
                Log.e(TAG, "发送查询录音状态命令失败")
                val currentFileSyncCoordinator = fileSyncCoordinator
                if (currentFileSyncCoordinator.isFileTransferChannelBusy()) {
                    deferRecordingStatusForBusyChannel(currentSession)
                }
                // A failed send still arms the authority timeout, so a pending confirmation is
                // retried.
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
        val currentDevice = bleDeviceManager.getCurrentDevice()
        if (currentDevice?.deviceType == DeviceType.MR20) {
            // One MR20 runtime query at a time. The coroutine checks the session again before
            // writing, and clears its own reference when done.
            val currentSession = bleDeviceManager.currentDeviceControlSession() ?: return
            if (mr20RuntimeQueryJob?.isActive == true) return
            mr20RuntimeQueryJob = coroutineScope.launch {
                try {
                    val sent = bleDeviceManager.currentDeviceControlSession() == currentSession &&
                        bleDeviceManager.bleClient?.write(Mr20DeviceProtocol().buildQueryRecordingRuntime()) == true
                    Log.i(TAG, "主动查询已录时长 MR20($reason): ${if (sent) "已发送" else "发送失败,时长维持近似值"}")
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
        // A null command means the protocol has no runtime query; recording continues with the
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
        // While a pause or resume ACK is pending, the status bit is not adopted, so the request
        // settles through the arbiter.
        if (_pauseResumePending.value != PauseResumeArbiter.Pending.NONE) {
            Log.d(TAG, "$source 携带暂停位但存在在飞暂停/继续等待,不采纳(等 ACK 落定)")
            return
        }
        // 此前暂停态不可知时，至此补齐，暂停/继续键恢复可用
        if (_pauseStateUnknown.value) {
            Log.i(TAG, "$source 补齐此前不可知的暂停态: paused=$devicePaused,暂停/继续键恢复可用")
        }
        _pauseStateUnknown.value = false
        // Only a different bit commits, so a matching report leaves the pause timing untouched.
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
        // The flag stays set; only the 5000 ms window from the stored time gates start signals and
        // queries.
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
        if (statusValue !in 0..2) return null
        val bleManager = BleDeviceManager.getInstance(context)
        // A reply from a session other than the current one is dropped; a reply without a session
        // is processed.
        if (sourceSession != null && sourceSession != bleManager.currentDeviceControlSession()) {
            return null
        }
        val card = sourceSession?.takeIf { it.ref.type == DeviceType.HERA_CLIP }
        val cardVersion = card?.let(bleManager::currentCardFirmwareVersion)
        val pendingQuery = unansweredCardStatusQuery
        val exactReply = bleManager.bleClient?.currentCardStatusReply()
        // Evaluated before observeStatusQueryResponse clears the unanswered query, so the match is
        // made against the query this reply answers.
        val statusBelongsToQuery = card != null && pendingQuery?.activeForRecording(
            session = card,
            client = bleManager.bleClient,
            now = SystemClock.elapsedRealtime(),
            retainedDeviceGeneration = recordingStatusGeneration.get(),
            currentExactReply = exactReply
        ) == true
        observeStatusQueryResponse(sourceSession)
        // A HERA_CLIP reply not tied to the pending query is dropped while a query for that
        // session is unanswered, or within 5000 ms of a boundary. Example: boundary at 40 000 and
        // reply at 43 000.
        if (
            card != null &&
            !statusBelongsToQuery &&
            (pendingQuery?.session == card || SystemClock.elapsedRealtime() - lastRecordingStatusBoundaryMs < 5000L)
        ) {
            return null
        }
        // An idle reply can end an app-visible recording as a missed stop. It then takes the full
        // stop path and emits false.
        val shouldRecoverMissedStop = RecordingCapability.canRecoverMissedStop(
            recordingStatus = statusValue,
            durableIdentityVerified = statusBelongsToQuery,
            appVisibleRecording = _isRecording.value || _isPaused.value,
            appVisiblePaused = _isPaused.value,
            heraClipFirmwareVersion = cardVersion
        )
        if (shouldRecoverMissedStop) {
            val result = handleDeviceRecordingStopped("MCU&STE&0 复核停录", sourceSession = card)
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
            // A takeover from a status reply knows the pause bit but not the seconds. Timing
            // starts from now, runtime is requested and file sync is preempted.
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
                pauseStartTime = if (isPaused) SystemClock.elapsedRealtime() else 0L
                if (isPaused) stopDurationUpdateTimer() else startDurationUpdateTimer()
                Log.w(TAG, "无设备已录秒数(STE 接管),按协议能力尝试补查;不支持或查不到则时长按本机 NOW 起算")
                requestDeviceRecordingRuntime("MCU&STE&$statusValue 接管")
                // 接管录音后抢占后台文件同步
                preemptFileSyncForRecording("MCU&STE&$statusValue 状态复核")
            } else {
                Log.d(TAG, "设备正在录音，但App状态已经是录音中，保持当前计时，不重置")
                adoptPauseStateFromDeviceStatus(isPaused, "MCU&STE&$statusValue")
                // Restarts the ticker for an unpaused report unless a stop is running.
                if (!isPaused && !_isStopping.value) startDurationUpdateTimer()
            }
        } else {
            // An idle HERA_CLIP reply not tied to the pending query cannot end an unpaused
            // recording.
            if (card != null && _isRecording.value && !_isPaused.value && !statusBelongsToQuery) {
                return null
            }
            // An idle reply while paused keeps the state; only the authority tracker hears of it.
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

        // A recording reply confirms the bond receipt and clears the home start wait; an idle
        // reply confirms the stop.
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


    /**
     * Key and claim time of the last claimed runtime report; compared by value in the CAS loops
     * above.
     */
    private data class RuntimeSyncMark(
        val key: String,
        val atElapsedRealtime: Long,
    )


    /**
     * Data-class equality covers account snapshot, session and generation, so any change in the
     * three ends a recovery.
     */
    data class BondAppModeScope(
        val account: AccountEpochGate.Snapshot,
        val session: DeviceSession,
        val generation: Long,
    )
}
