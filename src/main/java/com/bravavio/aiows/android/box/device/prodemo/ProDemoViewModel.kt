/*
 * Coordinates a recording device from one screen model: user actions, a four-second status poll
 * and exclusive archive-recovery tasks all funnel into one operation job at a time. Each of these
 * ends in perform or archiveOperation, which set busy in the shared UI state and clear it in
 * finally. perform drives transport.execute, and its callbacks track capture start, identity and
 * stop, feeding the cloud, ingress, meeting and trial collaborators. act and archiveOperation
 * cancel and join the running query and the poll before starting, then restart polling afterwards.
 * A trial flow takes a receipt baseline before a start and later polls the receipt until a card is
 * received or the attempts run out.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import com.bravavio.aiows.android.box.device.cellular.CellularUploadTarget

/**
 * Polling and user operations share the mutable state flow. busy with refreshing=false marks a
 * device write that blocks new actions, while busy with refreshing=true marks a status query that
 * a new action may cancel.
 */
internal class ProDemoViewModel(
    app: Application,
    target: CellularUploadTarget,
    initialMeetingId: String? = null,
) : AndroidViewModel(app) {
    private val transport = ProDemoTransport(app, target)
    val ingress = ProDemoIngress(app, target)
    val meetings = ProMeetingController(app, target, initialMeetingId)
    val transcriptBuffer = ProTranscriptBuffer()
    val pcmBuffer = ProPcmBuffer(96_000)
    /**
     * Internal so callers inside the module can write to it; outside callers see only the
     * read-only state below.
     */
    internal val mutableState = MutableStateFlow(ProDemoUiState())

    val state: StateFlow<ProDemoUiState> = mutableState.asStateFlow()

    private val trialReceipt = ProTrialReceipt(app, target)
    internal val mutableTrial = MutableStateFlow(ProTrialState())

    val trial: StateFlow<ProTrialState> = mutableTrial.asStateFlow()

    /**
     * The lambdas read live view-model state on each call. The wire comes from the snapshot, then
     * from the last confirmed capture identity. Observation counts as quiet while a non-refresh
     * operation is busy. A transcript session id is supplied only in TRANSCRIPT mode.
     */
    val cloud = ProLiveController(
        app,
        target,
        intendedWire = { mutableState.value.snapshot?.live?.id ?: confirmedCaptureWire },
        deviceObservationQuiet = { mutableState.value.busy && !mutableState.value.refreshing },
        transcriptBuffer = transcriptBuffer,
        pcmBuffer = pcmBuffer,
        transcriptSession = {
            if (mutableState.value.selectedMode == ProExperienceMode.TRANSCRIPT) {
                meetings.state.value.meeting?.liveSessionId
            } else {
                null
            }
        },
    )
    private val lifetime = ProRuntimeLifetime()
    /**
     * Polling and operation are separate jobs. act cancels and joins the poll so perform never
     * runs twice at once from both.
     */
    private var polling: Job? = null
    private var operation: Job? = null
    private var trialCheck: Job? = null
    private var trialIdentity: ProTrialIdentity? = null
    /**
     * True while the current operation is a REFRESH, so a new action may pre-empt it and
     * stopObserving may cancel it; write operations are never cancelled by either path.
     */
    private var operationIsQuery = false
    /**
     * Set from the wire id in onCaptureIdentity and reset to null when a new capture starts.
     */
    private var confirmedCaptureWire: String? = null
    /**
     * Wire that still needs a server drain after END_LIVE; it is kept across performs until
     * cloud.requestServerDrain returns true.
     */
    private var drainPendingWire: String? = null
    /**
     * Version counter bumped whenever the listening choice changes; perform compares a captured
     * value against it before starting a deferred listen.
     */
    private var listeningChoice = 0L
    /**
     * Either "listen" or "transcribe" for the last started capture; read when deciding whether the
     * cloud owns control of that wire.
     */
    private var capturePurpose: String? = null
    private var archiveOperationActive = false

    val uiVisible: Boolean
        get() = lifetime.isVisible

    val hasHosts: Boolean
        get() = lifetime.hasHosts

    /**
     * Passed to mayRelease; keeps the model alive while a device operation runs or capture may be
     * ongoing.
     */
    val retainsControl: Boolean
        get() = state.value.busy || state.value.mayBeCapturing || operation?.isActive == true

    /**
     * Ignored while busy or when the meeting is already loaded; otherwise the cloud recording is
     * reset before the meeting is restored.
     */
    fun restoreRequestedMeeting(id: String) {
        if (state.value.busy || meetings.state.value.meeting?.id == id) return
        cloud.newRecording(uiVisible)
        meetings.restore(id)
    }

    fun attachHost(id: String): Unit = lifetime.attach(id)

    fun detachHost(id: String) {
        lifetime.detach(id)
        // Stops observing only once no host remains visible.
        if (!uiVisible) stopObserving()
    }

    fun mayRelease(backgroundMs: Long): Boolean = lifetime.mayRelease(retainsControl, backgroundMs)

    /**
     * Visibility is recorded before the guard, so a hidden or archive-blocked call still marks the
     * host shown. meetings.start runs even when a poll is already active.
     */
    fun startObserving(hostId: String? = null) {
        hostId?.let(lifetime::show)
        if (!uiVisible || archiveOperationActive) return
        meetings.start()
        if (polling?.isActive == true) return
        polling = viewModelScope.launch {
            // After a refresh that leaves snapshot null, the retry budget drops by one; a refresh
            // that yields a snapshot resets it to 3. Example: three failed retryable refreshes
            // bring it to 0, and further retryable failures then trigger no refresh until a wake,
            // a snapshot or another trigger.
            var statusRetries = 3
            // Forces one refresh on the first idle iteration of a new poll.
            var awaitingControl = true
            val recovery = ProControlObservationRecovery()
            while (isActive) {
                val snapshot = state.value
                val epoch = transport.observationEpoch()
                // A missing epoch is passed as not-present with value 0.
                val wake = recovery.shouldRefresh(epoch != null, epoch ?: 0L, snapshot.busy)
                // Never refreshes while another operation is busy; perform runs inline inside this
                // polling job.
                if (!snapshot.busy && (awaitingControl || wake || snapshot.snapshot != null || snapshot.retryableStatusFailure && statusRetries > 0)) {
                    perform(ProDemoAction.REFRESH)
                    statusRetries = if (state.value.snapshot == null) statusRetries - 1 else 3
                    awaitingControl = false
                }
                delay(4_000)
            }
        }
    }

    /**
     * viewModelScope jobs are cancelled by the framework; only the trial check is cancelled
     * explicitly here.
     */
    override fun onCleared() {
        trialCheck?.cancel()
        trialReceipt.close()
        meetings.close()
        transport.close()
        ingress.close()
        cloud.close()
        transcriptBuffer.close()
        pcmBuffer.close()
        super.onCleared()
    }

    fun stopObserving(hostId: String? = null) {
        // Without a host id every host is hidden.
        hostId?.let(lifetime::hide) ?: lifetime.hideAll()
        if (uiVisible) return
        meetings.stop()
        drainPendingWire = null
        // Invalidates any deferred listen captured by a running perform.
        listeningChoice += 1
        cloud.stop()
        transcriptBuffer.close()
        pcmBuffer.close()
        polling?.cancel()
        polling = null
        // Device writes are left to finish; only a status query is cancelled.
        if (operationIsQuery) operation?.cancel()
    }

    fun act(action: ProDemoAction, trialStart: ProDemoWriteGuard? = null) {
        if (archiveOperationActive) return
        // Stop actions bump the listening version and cancel pending listening even when the busy
        // guards below then reject the action.
        if (action == ProDemoAction.STOP_RECORD || action == ProDemoAction.END_LIVE) {
            listeningChoice += 1
            cloud.cancelPendingListening()
        }
        // A running write, or a busy non-refresh state, rejects the new action outright; only a
        // query can be replaced.
        if (operation?.isActive == true && !operationIsQuery) return
        if (state.value.busy && !state.value.refreshing) return
        val active = operation
        active?.cancel()
        operationIsQuery = action == ProDemoAction.REFRESH
        val observation = polling
        polling = null
        observation?.cancel()
        // Joining the cancelled query and poll first means perform starts only after both jobs
        // have finished, including their finally blocks that clear busy.
        operation = viewModelScope.launch {
            try {
                active?.join()
                observation?.join()
                // A failed trial preparation skips the action entirely.
                if (trialStart != null && !prepareTrial(trialStart)) return@launch
                perform(action, trialStart)
            } finally {
                // Polling was cancelled for this operation and is restarted here, but only while a
                // host is still visible and this operation was not replaced by a newer one.
                if (uiVisible && isActive) startObserving()
            }
        }
    }

    suspend fun syncTrialConfiguration(setup: ProOnboardingSetup) {
        archiveOperation { syncTrialSetup(setup) }
    }

    suspend fun inspectArchiveRecovery(): ProArchiveRecoveryPlan = archiveOperation {
        transport.archiveRecoveryPlan(::log)
    }

    suspend fun resumeArchive(plan: ProArchiveRecoveryPlan) {
        archiveOperation {
            val snapshot = transport.resumeArchive(plan, ::log)
            mutableState.update { ProExperiencePresentation.confirmedSnapshot(it, snapshot, false) }
        }
    }

    /**
     * The check calls throw IllegalStateException to the caller when another archive task, a
     * device write, or a non-query operation is in progress. The flag is set before cancelling so
     * act and startObserving stay blocked while the query and poll are joined.
     */
    private suspend fun <T> archiveOperation(block: suspend () -> T): T {
        check(!archiveOperationActive) { "正在核对上传队列，请稍候" }
        check(!state.value.busy || state.value.refreshing) { "设备操作未完成，请稍候" }
        check(operation?.isActive != true || operationIsQuery) { "设备操作未完成，请稍候" }
        archiveOperationActive = true
        try {
            operation?.cancelAndJoin()
            val observation = polling
            polling = null
            observation?.cancelAndJoin()
            mutableState.update {
                it.copy(busy = true, refreshing = false, operationError = null, operationDiagnostic = null)
            }
            return block()
        } finally {
            // Runs on success, failure and cancellation, so busy is always released and polling
            // resumes for a visible host.
            archiveOperationActive = false
            mutableState.update { it.copy(busy = false, refreshing = false) }
            if (uiVisible) startObserving()
        }
    }

    fun restoreCaptureMode(purpose: String?, wire: String?) {
        // Any other purpose, including null, leaves the mode unchanged.
        val mode = when (purpose) {
            "listen" -> ProExperienceMode.LISTEN
            "transcribe" -> ProExperienceMode.TRANSCRIPT
            else -> return
        }
        val current = mutableState.value
        val snapshot = current.snapshot
        // The mode is adopted only when the device is still capturing on the same wire
        // (case-insensitive) and the mode differs.
        if (snapshot != null &&
            wire?.equals(snapshot.live.id, ignoreCase = true) == true &&
            ProExperiencePresentation.capturing(snapshot) &&
            current.selectedMode != mode
        ) {
            mutableState.update { it.copy(selectedMode = mode) }
        }
    }

    fun selectMode(mode: ProExperienceMode) {
        if (state.value.selectedMode == mode) return
        // Leaving TRANSCRIPT is refused while a meeting exists and is not terminal; a null meeting
        // passes.
        if (mode != ProExperienceMode.TRANSCRIPT && meetings.state.value.meeting?.terminal == false) {
            mutableState.update {
                it.copy(operationError = "请先结束或取消当前实时会议，再切换录音方式", operationDiagnostic = null)
            }
            return
        }
        if (!ProExperiencePresentation.canSelect(state.value, mode)) return
        listeningChoice += 1
        mutableState.update { it.copy(selectedMode = mode) }
        // Switching to LISTEN during a live upload that can still be stopped starts listening on
        // the current wire at once; other targets cancel any pending listen.
        if (mode == ProExperienceMode.LISTEN &&
            state.value.snapshot?.upload?.mode == ProDemoProtocol.Mode.LIVE &&
            ProExperiencePresentation.showStop(state.value)
        ) {
            val wire = state.value.snapshot?.live?.id
            cloud.listenWhenReady(wire)
        } else if (mode != ProExperienceMode.LISTEN) {
            cloud.cancelPendingListening()
        }
    }

    fun clearLogs() = mutableState.update { it.copy(logs = emptyList()) }

    internal fun log(message: String) {
        val line = "${LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"))} $message"
        // Keeps at most the newest 120 lines; the 121st entry drops the oldest.
        mutableState.update { it.copy(logs = (it.logs + line).takeLast(120)) }
    }

    /**
     * Runs only from READY with a guard that can send. The guard is checked again after the
     * suspending baseline because it may change meanwhile, and that failure falls into the generic
     * catch as TRIAL_BASELINE.
     */
    internal suspend fun prepareTrial(guard: ProDemoWriteGuard): Boolean {
        if (trial.value.phase != ProTrialPhase.READY || !guard.canSend()) return false
        mutableTrial.value = ProTrialState(ProTrialPhase.STARTING)
        try {
            trialIdentity = trialReceipt.baseline()
            if (!guard.canSend()) throw IllegalStateException("Check failed.")
            return true
        } catch (error: CancellationException) {
            // Cancellation resets the trial to its default state instead of UNCONFIRMED, then
            // rethrows.
            mutableTrial.value = ProTrialState()
            throw error
        } catch (_: Exception) {
            mutableState.update { it.copy(operationError = "TRIAL_BASELINE", operationDiagnostic = null) }
            mutableTrial.value = ProTrialState(ProTrialPhase.UNCONFIRMED)
            return false
        }
    }

    fun clearTrial() {
        trialCheck?.cancel()
        trialIdentity = null
        mutableTrial.value = ProTrialState()
    }

    /**
     * Needs a baseline with a known file, no check already running, and a valid receipt.
     */
    fun checkTrialReceipt() {
        val baseline = trialIdentity?.takeIf { it.file != null } ?: return
        if (trialCheck?.isActive == true) return
        if (!trialReceipt.valid()) return
        mutableTrial.value = ProTrialState(ProTrialPhase.CHECKING)
        trialCheck = viewModelScope.launch {
            try {
                // Up to 20 attempts spaced 4 seconds apart, with no delay after the last: 19
                // delays give about 76 seconds before it gives up as UNCONFIRMED with retryable
                // set.
                repeat(20) {
                    if (!trialReceipt.valid()) {
                        mutableTrial.value = ProTrialState(ProTrialPhase.UNCONFIRMED, retryable = true)
                        return@launch
                    }
                    // Expected bytes are used only while the stored identity still matches the
                    // captured baseline; otherwise this attempt queries nothing.
                    val expected = trialIdentity
                        ?.takeIf { identity -> identity.baseline == baseline.baseline && identity.file == baseline.file }
                        ?.uploadedBytes
                    val card = expected?.let { bytes -> trialReceipt.receivedCard(baseline, bytes) }
                    if (card != null) {
                        mutableTrial.value = ProTrialState(ProTrialPhase.RECEIVED, cardId = card)
                        return@launch
                    }
                    if (it < 19) delay(4_000)
                }
                mutableTrial.value = ProTrialState(ProTrialPhase.UNCONFIRMED, retryable = true)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                mutableTrial.value = ProTrialState(ProTrialPhase.UNCONFIRMED, retryable = true)
            }
        }
    }

    /**
     * Acts only for a trial that may own the capture and is STARTING or RECORDING. With a known
     * file it starts the receipt check; without one it becomes UNCONFIRMED.
     */
    private fun afterTrialStop() {
        if (!trial.value.mayOwnCapture || trial.value.phase !in setOf(ProTrialPhase.RECORDING, ProTrialPhase.STARTING)) return
        val baseline = trialIdentity
        if (baseline?.file != null) checkTrialReceipt()
        else mutableTrial.value = ProTrialState(ProTrialPhase.UNCONFIRMED)
    }

    internal fun ProDemoAction.startsCapture(): Boolean = this == ProDemoAction.START_CELLULAR || this == ProDemoAction.START_LIVE

    internal suspend fun perform(action: ProDemoAction, trialStart: ProDemoWriteGuard? = null) {
        // These values are captured before busy is set, so they describe the state the action
        // started from.
        val startsCapture = action.startsCapture()
        val alreadyCapturing = state.value.mayBeCapturing
        val intendedWire = state.value.snapshot?.live?.id ?: confirmedCaptureWire ?: cloud.observedWire()
        val normalizedWire = intendedWire?.lowercase()
        // Set once the capture start has been handed to the device.
        var heartbeatActive = false
        // Non-capture actions count as committed. For starts it becomes true only after the
        // recording-mode check passes, and the error handlers report
        // pro_recording_mode_unavailable until then.
        var modeCommitted = !startsCapture
        val selectionVersion = listeningChoice
        val listenRouteVersion = cloud.listeningRouteVersion()
        val listenMode = action == ProDemoAction.START_LIVE && state.value.selectedMode == ProExperienceMode.LISTEN
        val cloudPurpose = cloud.state.value.purpose
        // The cloud owns control only with AI consent and a transcribe purpose on the same wire,
        // judged first by the cloud's observed wire and purpose, then by the last confirmed
        // capture. The result becomes saveAfterLive and skips local reconciliation after END_LIVE.
        val cloudOwnsControl = AiConsentGate.isAccepted() && when {
            normalizedWire != null && normalizedWire == cloud.observedWire() && cloudPurpose != null -> cloudPurpose == "transcribe"
            normalizedWire != null && normalizedWire == confirmedCaptureWire -> capturePurpose == "transcribe"
            else -> false
        }
        var deviceMeetingId: String? = null
        var listenAfterStart = action == ProDemoAction.START_LIVE && state.value.selectedMode == ProExperienceMode.LISTEN
        // Any start or stop clears stopConfirmed, and a REFRESH keeps the existing error and
        // diagnostic.
        mutableState.update {
            it.copy(
                busy = true,
                refreshing = action == ProDemoAction.REFRESH,
                retryableStatusFailure = false,
                stopConfirmed = !startsCapture &&
                    action != ProDemoAction.STOP_RECORD &&
                    action != ProDemoAction.END_LIVE &&
                    it.stopConfirmed,
                lastStartWasLive = when (action) {
                    ProDemoAction.START_LIVE -> true
                    ProDemoAction.START_CELLULAR -> false
                    else -> it.lastStartWasLive
                },
                operationError = if (action == ProDemoAction.REFRESH) it.operationError else null,
                operationDiagnostic = if (action == ProDemoAction.REFRESH) it.operationDiagnostic else null,
            )
        }
        try {
            var cellularSlot: Int? = null
            // The preparation order matters: consent, recording-mode check, then automatic import
            // paused except for trial starts, then meeting preparation for non-listen live, local
            // reconciliation, and finally cellular verification or UDP configuration.
            if (startsCapture) {
                check(AiConsentGate.isAccepted()) { "请先同意 AI 数据使用说明" }
                if (trialStart == null) {
                    transport.withAgentControl(ProRecordingModeControl::requireNormal)
                } else {
                    transport.withAgentControl { agent -> requireRecordingMode(agent) }
                }
                modeCommitted = true
                if (trialStart == null) transport.pauseAutomaticImport()
                if (action == ProDemoAction.START_LIVE && !listenMode) {
                    val session = meetings.prepare()
                    // A meeting that was already started, not just prepared, aborts the start.
                    check(session.state == "prepared") {
                        "这场会议已开始，请恢复已有会议或先结束"
                    }
                    deviceMeetingId = session.id
                }
                drainPendingWire = null
                transport.reconcileLocalOnly(::log, trialStart != null)
                if (action == ProDemoAction.START_CELLULAR) {
                    val slot = ingress.prepareCellular()
                    transport.verifyCellular(slot, ::log)
                    cellularSlot = slot
                } else {
                    val capture = ingress.prepare(listen = listenMode)
                    transport.configureUdp(capture.whole, capture.live, ::log)
                    ingress.configurationSaved()
                }
            }
            heartbeatActive = startsCapture
            // The callbacks run during execute. Attempt clears the snapshot and assumes capture
            // may be running; started resets cloud recording and the confirmed wire; identity
            // records file and wire; stopped marks stopConfirmed.
            val result = transport.execute(
                action = action,
                log = ::log,
                saveAfterLive = cloudOwnsControl,
                onCaptureAttempt = {
                    if (trialStart != null) mutableTrial.update { it.copy(mayOwnCapture = true) }
                    mutableState.update { it.copy(snapshot = null, mayBeCapturing = true) }
                },
                onCaptureStarted = {
                    if (action == ProDemoAction.START_CELLULAR &&
                        mutableTrial.value.phase == ProTrialPhase.STARTING
                    ) {
                        // A trial moves to RECORDING only on a cellular start.
                        mutableTrial.value = ProTrialState(ProTrialPhase.RECORDING, mayOwnCapture = true)
                    }
                    mutableState.update { it.copy(stopConfirmed = false, mayBeCapturing = true) }
                    cloud.newRecording(uiVisible)
                    confirmedCaptureWire = null
                    capturePurpose = if (listenMode) "listen" else "transcribe"
                    if (action != ProDemoAction.START_CELLULAR) {
                        ingress.setDeviceMeetingId(deviceMeetingId)
                        ingress.captureStarted(
                            meetingFlow = action == ProDemoAction.START_LIVE,
                            listenFlow = listenMode,
                        )
                    }
                },
                onCaptureIdentity = { identity ->
                    if (trial.value.phase == ProTrialPhase.STARTING || trial.value.phase == ProTrialPhase.RECORDING) {
                        trialIdentity = trialIdentity?.observeFile(identity.fileName)
                    }
                    if (listenMode) {
                        identity.fileName?.let { rawName ->
                            val recorded = runCatching { transport.rememberLocalOnly(rawName) }
                            if (recorded.exceptionOrNull() != null) {
                                mutableState.update { it.copy(operationError = "监听文件保护保存失败，请结束监听后重试；上传保持暂停") }
                                log("监听文件保护保存失败；不恢复文件上传")
                            }
                        }
                    }
                    val wire = identity.liveWireId
                    if (wire != null) confirmedCaptureWire = wire
                    if (action != ProDemoAction.START_CELLULAR) ingress.captureIdentity(identity)
                    if (uiVisible && listenAfterStart && wire != null) {
                        listenAfterStart = false
                        val current = selectionVersion == listeningChoice &&
                            state.value.selectedMode == ProExperienceMode.LISTEN
                        if (current) cloud.listenWhenReady(wire, listenRouteVersion)
                    }
                },
                onCaptureObserved = {
                    mutableState.update { ProExperiencePresentation.observedCapture(it) }
                },
                captureAllowed = { trialStart?.canSend() ?: true },
                preserveTrialSettings = trialStart != null,
                cellularVersion = cellularSlot,
                onCaptureStopped = {
                    mutableState.update {
                        it.copy(
                            snapshot = null,
                            stopConfirmed = true,
                            mayBeCapturing = false,
                        )
                    }
                    afterTrialStop()
                    log("设备已确认停止采音，继续核对上传/展示状态")
                    if (action == ProDemoAction.END_LIVE) drainPendingWire = normalizedWire ?: confirmedCaptureWire
                },
            )
            mutableState.update {
                ProExperiencePresentation.confirmedSnapshot(it, result, action == ProDemoAction.REFRESH)
            }
            // A finished END_LIVE also refreshes the shared recording status.
            if (action == ProDemoAction.END_LIVE && !ProExperiencePresentation.capturing(result)) {
                RecordingManager.getInstance(getApplication<Application>()).refreshRecordingStatusFromDevice()
            }
            trialIdentity = trialIdentity?.observeReceipt(result.file)
            if (!ProExperiencePresentation.capturing(result)) afterTrialStop()
            // Any later perform, polling refreshes included, retries the drain until the cloud
            // accepts it.
            drainPendingWire?.let { wire ->
                if (cloud.requestServerDrain(result, wire)) drainPendingWire = null
            }
            if (action == ProDemoAction.END_LIVE && !cloudOwnsControl) {
                transport.reconcileLocalOnly(::log)
            }
        } catch (error: TimeoutCancellationException) {
            log("超时：结果未确认，不自动重发操作")
            mutableState.update {
                it.copy(
                    snapshot = null,
                    retryableStatusFailure = it.stopConfirmed,
                    message = when {
                        it.stopConfirmed -> "设备已确认停止；上传状态查询超时，正在重新核对"
                        action == ProDemoAction.REFRESH -> "查询超时；请核对固件是否实现CAPS / UPLOAD / NET，再手动刷新"
                        else -> "回执超时，设备可能已执行；请刷新状态"
                    },
                    mayBeCapturing = it.mayBeCapturing || startsCapture && heartbeatActive,
                    operationError = if (action == ProDemoAction.REFRESH) it.operationError else "pro_recording_mode_unavailable".takeUnless { modeCommitted } ?: "操作回执超时，请核对设备状态后重试",
                    operationDiagnostic = if (action == ProDemoAction.REFRESH) it.operationDiagnostic else "OPERATION_TIMEOUT",
                )
            }
        } catch (error: CancellationException) {
            // Rethrown so the job ends; busy is still cleared in finally.
            log("观察已取消，设备采音不会因此停止")
            throw error
        } catch (error: Exception) {
            val message = error.message ?: "设备操作未确认"
            log("ERROR $message")
            mutableState.update {
                it.copy(
                    snapshot = null,
                    retryableStatusFailure = error is ProDemoFileChannelBusyException || error is ProDemoQueryBusyException,
                    message = if (it.stopConfirmed) "设备已确认停止；上传状态待更新。$message" else message,
                    operationError = if (action == ProDemoAction.REFRESH) it.operationError else "pro_recording_mode_unavailable".takeUnless { modeCommitted } ?: message,
                    operationDiagnostic = when {
                        action == ProDemoAction.REFRESH -> it.operationDiagnostic
                        error is ProCellularFailure -> error.issue.name
                        error is ProTrialStartBlocked -> error.diagnostic
                        error is ProDeviceReplyException -> error.diagnostic
                        error is ProDemoLinkUnconfirmedException -> "BLE_UNCONFIRMED"
                        else -> null
                    },
                )
            }
        } finally {
            // A trial start that never owned a capture, or whose capture is not believed to be
            // running, becomes UNCONFIRMED and loses its identity.
            if (trialStart != null && trial.value.phase == ProTrialPhase.STARTING &&
                (!trial.value.mayOwnCapture || !state.value.mayBeCapturing)
            ) {
                trialIdentity = null
                mutableTrial.value = ProTrialState(ProTrialPhase.UNCONFIRMED)
            }
            val wasCaptureStart = startsCapture
            // A capture start that failed before reaching the device restores the earlier
            // mayBeCapturing. Example: START_CELLULAR failing in verifyCellular while idle leaves
            // it false.
            mutableState.update { it.copy(busy = false, refreshing = false, mayBeCapturing = if (wasCaptureStart && !heartbeatActive) alreadyCapturing else it.mayBeCapturing) }
        }
    }
}
