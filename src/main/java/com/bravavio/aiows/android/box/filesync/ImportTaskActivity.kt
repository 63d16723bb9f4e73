/*
 * Shows one import task and lets the user act on it. onCreate starts five collectors under the
 * STARTED lifecycle; each stores what it needs in the activity's fields and calls render, which
 * rebuilds the screen from the task, the active identity, the automatic recovery UI, the last
 * accepted progress frame and the control link. A progress frame is accepted only when it names
 * the shown attempt; otherwise it waits in pendingProgressEvent. Taps go through runAction, which
 * runs at most one orchestrator or transport job at a time and posts its feedback back on the UI
 * thread.
 */
package com.bravavio.aiows.android.box.filesync

import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.PermissionManager
import com.bravavio.aiows.android.box.filesync.ImportTaskScreenSpec.Action
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.feedback.FailureFeedback
import com.bravavio.aiows.android.databinding.ActivityImportTaskBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The import task screen: the current import task's phase, its files with their progress, and
 * the actions [ImportTaskScreenSpec] offers for the phase, run through the task's orchestrator and
 * its device's transport. It follows the task as it changes and closes once the task is gone.
 */
class ImportTaskActivity : BaseActivity() {

    internal lateinit var binding: ActivityImportTaskBinding
    /**
     * Internal because ImportTaskCollector reads the repository and file sync manager through it.
     */
    internal val coordinator: FileSyncCoordinator by lazy { FileSyncCoordinator.getInstance(this) }
    private val bleDeviceManager: BleDeviceManager by lazy { BleDeviceManager.getInstance(this) }
    /**
     * Created in onCreate after the binding, so render must not run before onCreate has set it up.
     */
    private lateinit var fileListRenderer: ImportTaskFileListRenderer

    /** The task shown; null before the first emission of the repository. */
    internal var task: ImportTask? = null
    /**
     * Attempt id of the task last applied by ImportTaskCollector; when a task arrives with another
     * id, progress, buffered frames and both transport flags are reset for the new attempt.
     */
    internal var currentAttemptId: Int? = null

    /** The latest progress frame of the shown attempt. */
    internal var progress: AppEvent.FileSyncProgressEvent? = null

    /** A progress frame that names no shown attempt yet, kept for the attempt it names. */
    internal var pendingProgressEvent: AppEvent.FileSyncProgressEvent? = null
    /**
     * Set from the transport's answer to a Wi-Fi boost tap or from the sync manager's boost
     * snapshot on a new attempt, and cleared whenever the phase is not RUNNING; render passes it
     * to transportUiState.
     */
    internal var wifiBoostRequestAccepted = false
    /**
     * Set as soon as RETRY_OVER_BLE is tapped and cleared for each new attempt.
     */
    internal var bleRetryStarted = false

    /** Why the last resume or retry did not start, shown under the actions. */
    private var actionFeedback: Int? = null
    /**
     * The running action's coroutine, launched on the coordinator's scope rather than
     * lifecycleScope; while it is active, further taps are ignored.
     */
    private var actionJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImportTaskBinding.inflate(layoutInflater)
        setContentView(binding.root)
        fileListRenderer = ImportTaskFileListRenderer(binding.fileList)
        binding.backBtn.setOnClickListener { finish() }
        // Nothing in the screen's code gives the more-actions button a menu.
        binding.moreActions.isVisible = false
        // Collectors run only while the screen is at least STARTED and are launched again each
        // time it returns to STARTED.
        val repository = coordinator.importTaskRepository
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // This collector also gets the inner scope, and it finishes the activity when the
                // repository reports no task.
                launch { repository.task.collect(ImportTaskCollector(this@ImportTaskActivity, this)) }
                launch { repository.activeIdentity.collect(ImportTaskIdentityCollector(this@ImportTaskActivity)) }
                launch { bleDeviceManager.connectionState.collect(ConnectionStateCollector(this@ImportTaskActivity)) }
                launch { coordinator.automaticRecoveryUi.collect(AutomaticImportRecoveryCollector(this@ImportTaskActivity)) }
                launch {
                    // Each sync status becomes a progress frame; before the first task arrives it
                    // is only buffered, and ImportTaskCollector replays it once a task is applied.
                    coordinator.syncStatus.collect { status ->
                        val event = progressEventOf(status)
                        task?.let { acceptProgress(event, it) } ?: run { pendingProgressEvent = event }
                    }
                }
            }
        }
    }

    /** Takes [event] as the progress of [task] when it names the task's attempt, else keeps it for later. */
    internal fun acceptProgress(event: AppEvent.FileSyncProgressEvent, task: ImportTask) {
        // The task's identity is built with the event's own accountEpoch, so only the task's own
        // fields can differ from the event's identity.
        val identity = event.identity
        // A frame without an identity or for another attempt replaces any earlier buffered frame,
        // so at most one frame waits.
        if (identity == null || !identity.sameAttempt(ImportTaskIdentity.of(identity.accountEpoch, task))) {
            pendingProgressEvent = event
            return
        }
        // The match consumes the buffered frame, so ImportTaskCollector does not apply it again.
        pendingProgressEvent = null
        progress = event
        render()
    }

    /** The sync status as the progress frame that the render state and the file rows read. */
    private fun progressEventOf(status: FileSyncStatus) = AppEvent.FileSyncProgressEvent(
        state = status.state,
        transferBlock = status.transferBlock,
        boostRequested = status.boostRequested,
        boostAvailable = status.boostAvailable,
        actualWifiMode = status.actualWifiMode,
        wifiUnavailableForBatch = status.wifiUnavailableForBatch,
        wifiPreparationActive = status.wifiPreparationActive,
        wifiBoostBudgetSpent = status.wifiBoostBudgetSpent,
        bleRetryAllowed = status.bleRetryAllowed,
        bleFileStreamOpen = status.bleFileStreamOpen,
        pausedByRecording = status.pausedByRecording,
        identity = status.identity,
        fileByteProgress = status.fileByteProgress,
    )

    internal fun render() {
        // Nothing is drawn until a task has been applied.
        val raw = task ?: return
        val identity = coordinator.importTaskRepository.activeIdentity.value
        // The automatic recovery view of the task, when there is one, drives the phase, counts and
        // files shown; raw still supplies the device, MAC and ids.
        val shown = ImportTaskRenderState.automaticRecoveryTask(raw, identity, coordinator.automaticRecoveryUi.value) ?: raw
        val event = progress
        // The second argument only tells whether any progress frame has been accepted for this
        // attempt.
        val live = ImportTaskRenderState.liveStateOf(shown.phase, event != null)
        // Connected needs both a ready control link and a current device whose address equals the
        // task's MAC ignoring case; with no current device this is false.
        val connected = bleDeviceManager.isControlLinkReady() &&
            bleDeviceManager.getCurrentDevice()?.device?.address.equals(raw.deviceMac, ignoreCase = true)
        val spec = ImportTaskScreenSpec.of(
            shown.phase,
            connected,
            transport = ImportTaskRenderState.transportUiState(event, wifiBoostRequestAccepted, bleRetryStarted),
            mr20Task = raw.deviceType == DeviceType.MR20,
            allowsWifiBoost = ImportTaskRenderState.boostActionable(live, event?.boostAvailable == true, raw),
        )
        // The when has no else branch, so a new phase does not compile until it gets a hero here.
        val (icon, title, subtitle) = when (shown.phase) {
            ImportTaskPhase.RUNNING -> Triple(
                R.drawable.ic_fig_import_download,
                getString(R.string.import_bar_importing_title, (shown.currentIndex + 1).coerceIn(1, maxOf(shown.files.size, 1)), shown.files.size),
                getString(R.string.import_task_state_running),
            )
            ImportTaskPhase.RECONCILING, ImportTaskPhase.STOP_RECONCILING ->
                Triple(R.drawable.ic_fig_import_refresh, getString(R.string.import_bar_reconciling_title), getString(R.string.import_bar_reconciling_sub))
            ImportTaskPhase.INTERRUPTED ->
                Triple(R.drawable.ic_fig_import_alert_red, getString(R.string.import_bar_failed_title), getString(R.string.import_bar_failed_sub))
            ImportTaskPhase.SETTINGS_REQUIRED ->
                Triple(R.drawable.ic_fig_import_alert_amber, getString(R.string.import_bar_settings_title), getString(R.string.import_bar_settings_sub))
            ImportTaskPhase.COMPLETED ->
                Triple(R.drawable.ic_fig_import_check, getString(R.string.import_bar_success_title), getString(R.string.import_bar_success_sub))
            // Every paused, partly done and review phase shares the pause hero; the screen spec is
            // what tells their actions apart.
            ImportTaskPhase.PAUSED_USER,
            ImportTaskPhase.PAUSED_RECORDING,
            ImportTaskPhase.PAUSED_AWAITING_USER,
            ImportTaskPhase.PAUSED_EXHAUSTED,
            ImportTaskPhase.PARTIAL_DONE,
            ImportTaskPhase.NEEDS_REVIEW ->
                Triple(R.drawable.ic_fig_import_pause, getString(R.string.import_bar_paused_title), getString(R.string.import_task_sub_paused))
        }
        binding.heroIcon.setImageResource(icon)
        // Texts go through setTextIfChanged because render runs on every emission of every
        // collector.
        binding.heroTitle.setTextIfChanged(title)
        binding.heroTitle.setTextColor(ContextCompat.getColor(this, accentColor(spec.accent)))
        binding.heroSubtitle.setTextIfChanged(subtitle)
        binding.fileListTitle.isVisible = spec.showFileList
        binding.fileList.isVisible = spec.showFileList
        // The count text is updated even while the list is hidden, so it is already right when the
        // list shows.
        binding.fileListTitle.setTextIfChanged(getString(R.string.import_task_file_list_title, shown.doneCount, shown.files.size))
        // The renderer gets the identity and frame so it can match the progress to the task's
        // rows.
        fileListRenderer.submit(shown, identity, event)
        binding.bondRecordingNotice.isVisible = shown.phase == ImportTaskPhase.PAUSED_RECORDING
        binding.bondRecordingNotice.setTextIfChanged(getString(R.string.import_bar_paused_recording_reason))
        binding.actionsHint.isVisible = actionFeedback != null
        binding.actionsHint.setTextIfChanged(actionFeedback?.let(::getString).orEmpty())
        // Only the primary action is filtered: a Wi-Fi boost the attempt can no longer use is
        // hidden, while secondary and danger show exactly as the spec gives them.
        val primary = spec.primary?.takeUnless { ImportTaskRenderState.hidesSpentWifiBoost(it, raw, event) }
        bindAction(binding.btnPrimary, primary)
        bindAction(binding.btnSecondary, spec.secondary)
        bindAction(binding.btnDanger, spec.danger)
        // An interrupted attempt can be reported from here.
        val interrupted = shown.phase == ImportTaskPhase.INTERRUPTED
        binding.failureFeedbackHost.isVisible = interrupted
        // The feedback key holds task and attempt, so each interrupted attempt gets its own entry;
        // the key is null in every other phase, and the error code falls back to "interrupted"
        // without a reason.
        FailureFeedback.bind(
            host = binding.failureFeedbackHost,
            key = if (interrupted) "import:${raw.taskId}:${raw.attemptId}" else null,
            page = "import_task",
            operation = "import",
            stage = "transfer",
            errorCode = raw.interruptionReason?.name?.lowercase() ?: "interrupted",
            taskId = raw.taskId,
        )
    }

    /**
     * A null action hides the button; otherwise the label, enabled state and click listener are
     * set again on each render.
     */
    private fun bindAction(button: TextView, action: Action?) {
        button.isVisible = action != null
        if (action == null) return
        button.setTextIfChanged(getString(labelOf(action)))
        // The busy capsule only says that a check runs; it takes no tap.
        button.isEnabled = action != Action.RECONCILING_BUSY
        button.setOnClickListener { runAction(action) }
    }

    /** Runs [action] on the shown task; one action at a time. */
    private fun runAction(action: Action) {
        // Taps do nothing without a task, without an active identity or while an earlier action
        // job is still running.
        val task = task ?: return
        val identity = coordinator.importTaskRepository.activeIdentity.value ?: return
        if (actionJob?.isActive == true) return
        // These actions work locally at once, start no job and leave the current feedback text as
        // it is.
        when (action) {
            Action.LATER -> return finish()
            Action.RECONNECT -> {
                bleDeviceManager.requestReconnectPairedDevice(userInitiated = true)
                return
            }
            Action.OPEN_SETTINGS -> return startActivity(PermissionManager(this).buildAppSettingsIntent())
            Action.RECONCILING_BUSY -> return
            else -> Unit
        }
        // Old feedback is cleared before the checks so a new refusal or result replaces it.
        actionFeedback = null
        val session = bleDeviceManager.currentDeviceControlSession()
        // Only actions that prechecksBattery names are checked; a block shows the low-battery hint
        // and starts no job.
        if (ImportTaskResumeFeedback.prechecksBattery(action) &&
            DeviceImportPowerPolicy.blocksUserStart(task.deviceType, task.deviceMac, session?.transportEpoch, bleDeviceManager.deviceRuntimeStatus.value)
        ) {
            actionFeedback = R.string.device_import_battery_low
            render()
            return
        }
        // Set before the render below, so the BLE retry state shows right away.
        if (action == Action.RETRY_OVER_BLE) bleRetryStarted = true
        render()
        val orchestrator = coordinator.importTaskOrchestrator
        actionJob = coordinator.coordinatorScope.launch {
            // Only the reconcile and retry actions give a result; every other action ends with
            // null, which clears the feedback.
            val result = when (action) {
                Action.PAUSE -> null.also { pause(identity) }
                Action.STOP, Action.RETRY_STOP -> null.also { stop(identity) }
                Action.FINISH -> null.also { orchestrator.finishTask() }
                // Records whether the transport accepted the boost, which render then reads
                // through transportUiState.
                Action.WIFI_BOOST -> null.also { wifiBoostRequestAccepted = coordinator.mr20ImportTransport.requestWifiBoost(identity) }
                Action.RECONCILE_CONTINUE, Action.REFRESH_AND_REVIEW ->
                    coordinator.resumeImportAfterReconcile(ImportTaskReconciler.Trigger.USER_REQUEST, identity)
                Action.RETRY_UNFINISHED, Action.RETRY_OVER_BLE, Action.CONTINUE_OTHERS ->
                    orchestrator.retryUnfinished(identity).also { coordinator.startResumedImport(it, task.interruptionReason) }
                Action.LATER, Action.RECONNECT, Action.OPEN_SETTINGS, Action.RECONCILING_BUSY -> null
            }
            val message = result?.let(ImportTaskResumeFeedback::messageRes)
            // The feedback is applied on the UI thread, and skipped when the activity has already
            // been destroyed.
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                actionFeedback = message
                render()
            }
        }
    }

    /**
     * Pauses the attempt on its transport, then marks the task paused by the user. A Hera Clip batch
     * is cancelled before its file transfer is broken off, so the broken transfer cannot move it on.
     */
    private suspend fun pause(identity: ImportTaskIdentity) {
        // For MR20 the transport does the pausing and marks the result through the callback it is
        // given.
        if (identity.deviceType == DeviceType.MR20) {
            coordinator.mr20ImportTransport.pauseImport(identity) { coordinator.pauseImportResult(identity) }
            return
        }
        coordinator.cancelFileSync(SyncStopReason.USER_PAUSE)
        coordinator.transferManager?.abortTransfer()
        // The task is marked paused whatever this wait returns, after at most CANCEL_SETTLE_MS.
        coordinator.awaitCancellationSettled(CANCEL_SETTLE_MS)
        coordinator.pauseImportResult(identity)
    }

    /**
     * Moves the task into its stop check, cancels its transfer and, once the transfer has ended,
     * releases the task; a stop whose transfer did not end stays in its check, where it is offered again.
     */
    private suspend fun stop(identity: ImportTaskIdentity) {
        // The stop request is recorded before any cancel, so the task is already in its stop check
        // while the transfer ends.
        coordinator.importTaskOrchestrator.markStopRequested(identity)
        val ended = if (identity.deviceType == DeviceType.MR20) {
            // For MR20 the transfer counts as ended only when the cancel is confirmed or no
            // transfer was active.
            coordinator.mr20ImportTransport.cancel(identity).let { it == Mr20CancelResult.CONFIRMED || it == Mr20CancelResult.NO_ACTIVE_TRANSFER }
        } else {
            coordinator.cancelFileSync(SyncStopReason.USER_CANCEL)
            coordinator.transferManager?.abortTransfer()
            // The wait's result decides whether the stop is confirmed.
            coordinator.awaitCancellationSettled(CANCEL_SETTLE_MS)
        }
        if (ended) coordinator.importTaskOrchestrator.confirmStopped()
    }

    private fun labelOf(action: Action): Int = when (action) {
        Action.WIFI_BOOST -> R.string.import_task_action_wifi_boost
        Action.RETRY_OVER_BLE -> R.string.import_task_action_retry_over_ble
        Action.PAUSE -> R.string.import_task_action_pause
        Action.STOP -> R.string.import_task_action_stop
        Action.RETRY_STOP -> R.string.import_task_action_retry_stop
        Action.RECONCILE_CONTINUE -> R.string.import_task_action_continue
        Action.LATER -> R.string.import_task_action_later
        Action.RETRY_UNFINISHED -> R.string.import_task_action_retry_unfinished
        Action.FINISH -> R.string.import_task_action_finish
        Action.RECONNECT -> R.string.import_task_action_reconnect
        Action.OPEN_SETTINGS -> R.string.import_task_action_open_settings
        Action.RECONCILING_BUSY -> R.string.import_task_action_reconciling
        Action.REFRESH_AND_REVIEW -> R.string.import_task_action_refresh_review
        Action.CONTINUE_OTHERS -> R.string.import_task_action_continue_others
    }

    private fun accentColor(accent: ImportTaskScreenSpec.Accent): Int = when (accent) {
        ImportTaskScreenSpec.Accent.BLUE -> R.color.fig_import_tint_blue
        ImportTaskScreenSpec.Accent.AMBER -> R.color.fig_import_tint_amber
        ImportTaskScreenSpec.Accent.RED -> R.color.fig_import_tint_red
        ImportTaskScreenSpec.Accent.GREEN -> R.color.fig_import_tint_green
        ImportTaskScreenSpec.Accent.NEUTRAL -> R.color.fig_import_tint_neutral
    }

    private companion object {
        /**
         * Longest wait, in milliseconds, for a cancelled transfer to settle in pause and stop.
         */
        const val CANCEL_SETTLE_MS = 5_000L
    }
}

/**
 * Compares plain string forms, so the same text with other styling is not set again.
 */
private fun TextView.setTextIfChanged(value: CharSequence) {
    if (text?.toString() != value.toString()) setText(value)
}
