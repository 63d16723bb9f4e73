/*
 * Shows the home header for the active recording device: a central pair button when the
 * projection's capsule state is NOT_PAIRED, otherwise a device strip with a capsule (name,
 * Bluetooth, battery, or recording controls) and a status pill. The host must call initialize with
 * both managers and a lifecycle owner; until then render returns without drawing. Every collected
 * flow and every host setter ends in render. It reads current values, builds a HomeSyncProjection
 * input, projects it, paints the capsule and pill, arms a timer for time-limited states and passes
 * the projection to onProjection. Click listeners and flow collectors share recordingAck and
 * recordingAckSession: a tap sets an optimistic acknowledgement, and a settling flow, a control
 * failure or a session change clears it.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.filesync.AutomaticImportStartFailure
import android.animation.ValueAnimator
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.RotateDrawable
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.ConnectionState
import com.bravavio.aiows.android.box.device.DeviceBattery
import com.bravavio.aiows.android.box.device.DeviceBatteryDisplay
import com.bravavio.aiows.android.box.device.DeviceManagementActivity
import com.bravavio.aiows.android.box.device.DeviceModel
import com.bravavio.aiows.android.box.device.DeviceProfileRegistry
import com.bravavio.aiows.android.box.device.DeviceRecordingControlPolicy
import com.bravavio.aiows.android.box.device.DeviceRecordingPresence
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.device.DeviceSwitchPolicy
import com.bravavio.aiows.android.box.device.DeviceSwitchState
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.DeviceUiProfile
import com.bravavio.aiows.android.box.device.DeviceUiProfileRegistry
import com.bravavio.aiows.android.box.device.bindCurrentDeviceMode
import com.bravavio.aiows.android.box.device.currentModeLabelRes
import com.bravavio.aiows.android.box.device.layoutCurrentModeWithPill
import com.bravavio.aiows.android.box.device.model.BleDeviceInfo
import com.bravavio.aiows.android.box.device.productNameRes
import com.bravavio.aiows.android.box.device.prodemo.ProHeadsetFeedbackEvents
import com.bravavio.aiows.android.box.device.prodemo.bindProHeadsetIndicator
import com.bravavio.aiows.android.box.device.renderDeviceArtwork
import com.bravavio.aiows.android.box.filesync.AutomaticImportStartRecovery
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.box.filesync.DeviceImportPresentationScope
import com.bravavio.aiows.android.box.filesync.FileSyncStatus
import com.bravavio.aiows.android.box.filesync.HomeSyncProjection
import com.bravavio.aiows.android.box.filesync.HomeSyncProjection.PillState
import com.bravavio.aiows.android.box.filesync.ImportTask
import com.bravavio.aiows.android.box.filesync.ImportTaskRenderState
import com.bravavio.aiows.android.box.filesync.ImportTaskRepository
import com.bravavio.aiows.android.box.ota.FirmwareUpdateChecker
import com.bravavio.aiows.android.box.recording.PauseResumeArbiter
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.DurationFormatter
import com.bravavio.aiows.android.databinding.ViewDeviceStatusBinding
import kotlin.math.max
import kotlinx.coroutines.launch

/** Maps the reason an automatic import did not start to its user-facing message. */
internal fun AutomaticImportStartFailure.messageRes(): Int = when (this) {
    // The when is an expression over an enum with no else branch, so it must list every
    // AutomaticImportStartFailure value. A new value will not compile until it gets a string here.
    AutomaticImportStartFailure.BUSY -> R.string.device_switch_blocked_generic
    AutomaticImportStartFailure.RECORDING -> R.string.sync_paused_dialog_body
    AutomaticImportStartFailure.RECONNECT -> R.string.device_pill_disconnected_desc
    AutomaticImportStartFailure.NEEDS_REVIEW -> R.string.import_task_sub_paused
    AutomaticImportStartFailure.UNAVAILABLE -> R.string.automatic_import_start_failed
    AutomaticImportStartFailure.LOW_BATTERY -> R.string.device_import_battery_low
}


/**
 * 统一的设备状态视图
 * 根据设备是否已绑定切换到两种显示模式：
 * - 未绑定：显示中央配对按钮
 * - 已绑定：显示设备带（设备名+蓝牙图标+电量）
 */
class DeviceStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Inflating with attachToParent true adds the layout's children directly to this LinearLayout.
     * The property must stay above the init block, because initializers run in source order and
     * setupClickListeners reads binding.
     */
    private val binding = ViewDeviceStatusBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Listeners are attached at construction. The host callbacks they invoke are read only at
     * click time, so callbacks may be assigned later.
     */
    init {
        setupClickListeners()
    }

    /**
     * Pill states whose tap opens the information dialog instead of calling onPillClick. The check
     * only runs for states that are not in silentPillStates.
     */
    private val passivePillStates = setOf(
        HomeSyncProjection.PillState.Connected,
        HomeSyncProjection.PillState.Switching,
        HomeSyncProjection.PillState.RestoringDevice,
        HomeSyncProjection.PillState.InitialRecordingStatus
    )

    /**
     * Pill states whose tap is ignored in the click listener. renderPill also makes these states
     * neither clickable nor focusable.
     */
    private val silentPillStates = setOf(
        HomeSyncProjection.PillState.Connected,
        HomeSyncProjection.PillState.Switching,
        HomeSyncProjection.PillState.RestoringDevice,
        HomeSyncProjection.PillState.InitialRecordingStatus
    )

    /**
     * The mode label and pill must be laid out against the width left after horizontal padding
     * before the children are measured. For example, a 400px spec with 16px padding on each side
     * gives them 368px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        binding.layoutCurrentModeWithPill(availableWidth)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Optimistic acknowledgement of a capsule tap. It is set before the host callback runs, so the
     * row immediately reads pausing, resuming or stopping until a manager flow settles it.
     */
    enum class RecordingAck { NONE, PAUSING, RESUMING, STOPPING }

    /**
     * Injected by initialize. render, and the lifecycle overrides, check isInitialized so nothing
     * touches these before then.
     */
    internal lateinit var bleDeviceManager: BleDeviceManager
    internal lateinit var recordingManager: RecordingManager
    /**
     * Null until initialize. collectWhileStarted then launches nothing.
     */
    private var lifecycleOwner: LifecycleOwner? = null

    /**
     * Written by the pause and stop listeners and by the flow collectors. render resets it to NONE
     * whenever the captured session is no longer current.
     */
    internal var recordingAck = RecordingAck.NONE
    /**
     * Control session captured at tap time. An ack only survives while this non-null session
     * equals bleDeviceManager.currentDeviceControlSession().
     */
    internal var recordingAckSession: DeviceSession? = null

    /**
     * An elapsedRealtime deadline for the "connected" success window. connectionSuccessRemainingMs
     * turns it into a remaining duration, and 0 (set in initialize) means no window.
     */
    internal var connectionSuccessDeadlineElapsedMs = 0L

    /**
     * Latest value from the connectionState flow. initialize seeds it from the active device's
     * state so it is not null before the first emission.
     */
    internal var lastConnectionState: ConnectionState? = null

    // UI 状态管理
    private var currentDisplayState = DisplayState.PAIR_BUTTON

    /**
     * Posted by armExpiryTimer so the view re-renders when the earliest time-limited projection
     * state runs out. It is removed on detach and in the no-device branch.
     */
    private val expiryRunnable = Runnable { render() }

    /**
     * Host-provided save state. NONE lets effectiveRecordingSaveState derive SAVING from the
     * device on its own.
     */
    private var recordingSaveState = HomeSyncProjection.RecordingSaveState.NONE

    /**
     * The order matters: the managers and owner are stored first because the observers and render
     * read them. The success deadline is reset, the connection state is seeded, collectors are
     * started, and a final render paints the current values without waiting for the first
     * emission.
     */
    fun initialize(
        bleDeviceManager: BleDeviceManager,
        recordingManager: RecordingManager,
        lifecycleOwner: LifecycleOwner
    ) {
        this.bleDeviceManager = bleDeviceManager
        this.recordingManager = recordingManager
        this.lifecycleOwner = lifecycleOwner

        connectionSuccessDeadlineElapsedMs = 0L
        lastConnectionState = bleDeviceManager.activeDeviceConnectionState()

        observeDeviceState()
        observeRecordingMode()
        observeRecordingState()
        observeFileSyncState()

        render()
    }

    /**
     * Each block runs in its own coroutine in the owner's lifecycleScope. repeatOnLifecycle
     * cancels the block below STARTED and runs it again on the next start, so collection resumes
     * and the view re-renders after returning to the foreground.
     */
    private fun collectWhileStarted(block: suspend () -> Unit) {
        val owner = lifecycleOwner ?: return
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) { block() }
        }
    }

    /**
     * Same pattern as collectWhileStarted, written inline. The safe calls make it a no-op when no
     * owner is set.
     */
    private fun observeRecordingMode() {
        lifecycleOwner?.lifecycleScope?.launch {
            lifecycleOwner?.repeatOnLifecycle(Lifecycle.State.STARTED) {
                bleDeviceManager.deviceRuntimeStatus.collect { render() }
            }
        }
    }

    /**
     * collect suspends until its flow completes, so each source gets a separate coroutine and all
     * of them run concurrently.
     */
    private fun observeDeviceState() {
        collectWhileStarted { ProHeadsetFeedbackEvents.state.collect { render() } }
        collectWhileStarted { bleDeviceManager.currentDevice.collect { render() } }
        collectWhileStarted { bleDeviceManager.activeDeviceRef.collect { render() } }
        collectWhileStarted { bleDeviceManager.boundDevicesState.collect { render() } }
        collectWhileStarted { bleDeviceManager.switchState.collect { render() } }
        collectWhileStarted {
            // The connection state is recorded before render so lastConnectionState matches the
            // value this emission reports.
            bleDeviceManager.connectionState.collect { state ->
                lastConnectionState = state
                render()
            }
        }
        collectWhileStarted { bleDeviceManager.deviceRuntimeStatus.collect { render() } }
    }

    /**
     * Recording and control-readiness sources. Most simply re-render, while the pause, stop and
     * failure sources also settle recordingAck.
     */
    private fun observeRecordingState() {
        collectWhileStarted {
            // Only the assignment depends on pending; render runs after the semicolon on every
            // emission. A new start therefore drops any leftover pause or stop acknowledgement.
            recordingManager.homeStartPending.collect { pending -> if (pending) recordingAck = RecordingAck.NONE; render() }
        }
        collectWhileStarted { recordingManager.recordingAuthorityPending.collect { render() } }
        collectWhileStarted { recordingManager.recordingStatusQueries.collect { render() } }
        collectWhileStarted { bleDeviceManager.controlReadinessChanges.collect { render() } }
        collectWhileStarted { bleDeviceManager.recordingPresenceRevision.collect { render() } }
        collectWhileStarted {
            // Once stopping turns false while a stop ack is outstanding, the ack is cleared.
            // clearRecordingAck renders itself, so each emission renders exactly once.
            recordingManager.isStopping.collect { stopping ->
                if (!stopping && recordingAck == RecordingAck.STOPPING) clearRecordingAck() else render()
            }
        }
        collectWhileStarted { recordingManager.pauseResumePending.collect { render() } }
        collectWhileStarted { recordingManager.pauseStateUnknown.collect { render() } }
        collectWhileStarted { recordingManager.pauseResumeSupported.collect { render() } }
        collectWhileStarted { recordingManager.stopRecordingCheckPending.collect { render() } }
        collectWhileStarted { recordingManager.isRecording.collect { render() } }
        collectWhileStarted {
            recordingManager.isPaused.collect {
                // A pause state change settles a pending pause/resume acknowledgement.
                if (recordingAck == RecordingAck.PAUSING || recordingAck == RecordingAck.RESUMING) {
                    clearRecordingAck()
                } else {
                    render()
                }
            }
        }
        // Any reported control failure drops whatever acknowledgement is showing, and
        // clearRecordingAck re-renders.
        collectWhileStarted { recordingManager.controlFailures.collect { clearRecordingAck() } }
        collectWhileStarted { recordingManager.recordingDuration.collect { render() } }
        collectWhileStarted { recordingManager.durationApproximate.collect { render() } }
    }

    /**
     * File catalog checks and recording-induced sync pauses change the pill, so both trigger a
     * render.
     */
    private fun observeFileSyncState() {
        collectWhileStarted {
            recordingManager.fileSyncCoordinator.catalogCheckIdentity.collect { render() }
        }
        collectWhileStarted {
            recordingManager.fileSyncCoordinator.pausedByRecording.collect { render() }
        }
    }

    /**
     * Called by the host for each sync status. The stored value is filtered again in buildInput
     * against the scope at render time, so a kept status can still disappear once the account gate
     * or the active device changes.
     */
    fun updateFileSyncStatus(status: FileSyncStatus) {
        val attemptIdentity = ImportTaskRepository.getInstance(context).activeIdentity.value
        val scope = currentPresentationScope()
        if (scope == null || !scope.matchesAttempt(status.identity, attemptIdentity)) {
            // A status outside the presented attempt is only kept while it answers
            // the current automatic-start question.
            if (status.hasCurrentAutomaticStartStatus(
                    currentPresentationScope(),
                    bleDeviceManager.currentDeviceControlSession()?.transportEpoch
                )
            ) {
                latestSyncStatus = status
            }
            render()
            return
        }
        // A status for the presented attempt replaces the previous one without further checks.
        latestSyncStatus = status
        render()
    }

    /**
     * A count for a scope other than the current one is dropped. countScope remembers which scope
     * the count belongs to, so buildInput hides the count after the scope changes. Negative counts
     * are clamped, for example -2 becomes 0, and null stays null.
     */
    fun setDeviceFileReviewCount(count: Int?, scope: DeviceImportPresentationScope?) {
        if (scope != currentPresentationScope()) return
        countScope = scope
        pendingImportCount = count?.coerceAtLeast(0)
        render()
    }

    /**
     * The account generation is passed only while the epoch gate is OPEN, otherwise null. It is
     * combined with the active device ref, and the scope itself may be null.
     */
    fun currentPresentationScope(): DeviceImportPresentationScope? {
        val snapshot = AccountEpochGates.get(context).snapshot()
        return DeviceImportPresentationScope.of(
            snapshot.generation.takeIf { snapshot.state == AccountEpochGate.State.OPEN },
            bleDeviceManager.activeDeviceRef.value
        )
    }

    /**
     * Battery values are read from deviceRuntimeStatus during render, so re-rendering is all this
     * needs.
     */
    fun updateBatteryStatus() {
        render()
    }

    /**
     * The stored task is not shown directly. buildInput passes it through the current scope's
     * task(...) with the active attempt identity.
     */
    fun setImportTask(task: ImportTask?) {
        persistedTask = task
        render()
    }

    fun setRecordingSaveState(state: HomeSyncProjection.RecordingSaveState) {
        recordingSaveState = state
        render()
    }

    /**
     * A host-set state always wins. Otherwise, a device that reports IDLE while the stop-recording
     * check is still pending is shown as SAVING; for example, right after a stop, before the check
     * finishes.
     */
    private fun effectiveRecordingSaveState(
        presence: DeviceRecordingPresence,
    ): HomeSyncProjection.RecordingSaveState =
        if (recordingSaveState != HomeSyncProjection.RecordingSaveState.NONE) {
            recordingSaveState
        } else if (
            presence == DeviceRecordingPresence.IDLE &&
            recordingManager.stopRecordingCheckPending.value
        ) {
            HomeSyncProjection.RecordingSaveState.SAVING
        } else {
            HomeSyncProjection.RecordingSaveState.NONE
        }

    /**
     * Stored as given, including null, and passed straight into the projection input on the next
     * render.
     */
    fun setOtaProgress(percent: Int?) {
        otaProgressPercent = percent
        render()
    }

    fun refreshDeviceStatus() { render() }

    /**
     * Each listener invokes a nullable host callback. Note that render replaces the deviceCapsule
     * listener set here on every pass.
     */
    private fun setupClickListeners() {
        ClickEffectUtils.playClickEffect90(binding.blePairButtonContainer)
        binding.blePairButtonContainer.setOnClickListener { onPairButtonClick?.invoke() }
        binding.deviceCapsule.setOnClickListener { onDeviceInfoClick?.invoke() }
        ClickEffectUtils.playClickEffect(binding.bleReconnectIcon)
        binding.bleReconnectIcon.setOnClickListener { onDeviceReconnectClick?.invoke() }
        ClickEffectUtils.playClickEffect(binding.deviceStatusPill)
        // The tag holds the PillState set by renderPill. A hidden pill has a null tag, so its taps
        // do nothing.
        binding.deviceStatusPill.setOnClickListener {
            val state = binding.deviceStatusPill.tag as? HomeSyncProjection.PillState
            if (state != null && state !in silentPillStates) {
                if (state in passivePillStates) showPillInfoDialog(state) else onPillClick?.invoke(state)
            }
        }
        // A tap proceeds only when the device type is known, its policy allows pause and resume,
        // and no acknowledgement is outstanding, so a repeated tap during a pending change sends
        // nothing. The session is captured so render can drop the ack if the session changes.
        binding.capsuleRecordingPause.setOnClickListener {
            val capability = bleDeviceManager.activeDeviceInfo()?.deviceType
            if (capability == null ||
                !DeviceRecordingControlPolicy.accessFor(capability).pauseResume ||
                recordingAck != RecordingAck.NONE) return@setOnClickListener
            recordingAckSession = bleDeviceManager.currentDeviceControlSession()
            // The direction comes from isPaused at tap time. The ack is rendered before the
            // callback so the label changes immediately.
            if (recordingManager.isPaused.value) {
                recordingAck = RecordingAck.RESUMING
                render()
                onRecordingResumeClick?.invoke()
            } else {
                recordingAck = RecordingAck.PAUSING
                render()
                onRecordingPauseClick?.invoke()
            }
        }
        // Unlike pause, stop is blocked only by an outstanding stop ack, so it can replace a
        // pending pause or resume acknowledgement.
        binding.capsuleRecordingStop.setOnClickListener {
            val capability = bleDeviceManager.activeDeviceInfo()?.deviceType
            if (capability == null ||
                !DeviceRecordingControlPolicy.accessFor(capability).remoteStartStop ||
                recordingAck == RecordingAck.STOPPING) return@setOnClickListener
            recordingAckSession = bleDeviceManager.currentDeviceControlSession()
            recordingAck = RecordingAck.STOPPING
            render()
            onRecordingStopClick?.invoke()
            // If the manager is not stopping once the callback returns, nothing will later flip
            // isStopping back to false for this tap, so the ack is cleared here. Otherwise the
            // isStopping collector clears it.
            if (!recordingManager.isStopping.value) clearRecordingAck()
        }
    }

    /**
     * Host callbacks, all optional. A null callback makes the matching tap a no-op, except in the
     * no-device capsule, which then opens device management.
     */
    var onPairButtonClick: (() -> Unit)? = null
    var onDeviceInfoClick: (() -> Unit)? = null
    var onDeviceReconnectClick: (() -> Unit)? = null
    var onPillClick: ((HomeSyncProjection.PillState) -> Unit)? = null
    var onRecordingPauseClick: (() -> Unit)? = null
    var onRecordingResumeClick: (() -> Unit)? = null
    var onRecordingStopClick: (() -> Unit)? = null
    /**
     * Receives every projection render computes, including the one from the no-device branch.
     */
    var onProjection: ((HomeSyncProjection) -> Unit)? = null

    /**
     * At most one information dialog at a time. It is cleared when dismissed and when the view
     * detaches.
     */
    private var pillDialog: FigDialog? = null
    /** 展示纯信息胶囊的点击说明 */
    private fun showPillInfoDialog(state: HomeSyncProjection.PillState) {
        if (pillDialog?.isShowing == true) return
        val spec = pillSpec(state)
        pillDialog = FigDialog.Builder(context)
            .setTitle(spec.text)
            .setMessage(spec.contentDescription)
            .setPrimaryAction(android.R.string.ok) {}
            .setOnDismissListener { pillDialog = null }
            .show()
    }

    /**
     * Resets both ack fields together, then re-renders so the row returns to its regular label.
     */
    fun clearRecordingAck() {
        recordingAck = RecordingAck.NONE
        recordingAckSession = null
        render()
    }

    /**
     * The single paint path. It reads manager values at call time instead of flow payloads, so the
     * order in which collectors fire does not matter.
     */
    internal fun render() {
        // Nothing to render until initialize() has injected the managers.
        if (!::bleDeviceManager.isInitialized || !::recordingManager.isInitialized) return
        // An acknowledgement only holds for the control session it was issued on.
        val ackSessionStale = recordingAckSession?.let { it != bleDeviceManager.currentDeviceControlSession() } ?: true
        if (recordingAck != RecordingAck.NONE && ackSessionStale) {
            recordingAck = RecordingAck.NONE
            recordingAckSession = null
        }
        // Any exception is logged and swallowed. Views updated before the failure keep their new
        // values while later ones keep old values.
        try {
            val device = bleDeviceManager.activeDeviceInfo()
            val bound = bleDeviceManager.boundDevicesState.value
            val switchState = bleDeviceManager.switchState.value
            val switchTarget = DeviceSwitchPolicy.headerSwitchTarget(switchState)
            // The bound record for the switch target. Records with a pending account unbind are
            // skipped, so such a target yields no display device.
            val switchTargetRecord = switchTarget?.let { selected ->
                bound.devices.firstOrNull { it.ref == selected && !it.accountUnbindPending }
            }
            // While switching, the header shows the switch target instead of the active device.
            val displayDevice = if (switchTarget != null) {
                // A placeholder BleDeviceInfo built from the record's server name, with no device
                // handle and rssi 0. It is enough for the name, artwork and type during a switch.
                switchTargetRecord?.let { record ->
                    BleDeviceInfo(
                        device = null,
                        name = record.serverName,
                        rssi = 0,
                        deviceType = switchTarget.type
                    )
                }
            } else device
            // During a switch the model comes from the target's record, or UNKNOWN if there is
            // none; otherwise it comes from the active device.
            val capable = if (switchTarget != null) {
                switchTargetRecord?.model ?: DeviceModel.UNKNOWN
            } else bleDeviceManager.activeDeviceModel()
            // The first record with a pending unbind. It picks the label and makes the capsule
            // open device management.
            val unbindPending = bound.devices.firstOrNull { it.accountUnbindPending }

            // The Pro headset icons are bound only by renderCapsule during an Idle switch state,
            // so they are hidden here in every other case.
            if (displayDevice == null || switchState != DeviceSwitchState.Idle) {
                binding.homeProHeadsetIcon.visibility = GONE
                binding.homeProHeadsetIcon.contentDescription = null
                binding.homeRecordingProHeadsetIcon.visibility = GONE
                binding.homeRecordingProHeadsetIcon.contentDescription = null
            }
            // 无活动设备但仍有绑定记录：胶囊常驻并引导进入设备管理
            if (displayDevice == null && bound.devices.isNotEmpty()) {
                // NORMAL is not NOT_PAIRED, so this shows the device strip rather than the pair
                // button.
                applyDisplayState(HomeSyncProjection.CapsuleState.NORMAL)
                binding.capsuleIdleGroup.visibility = VISIBLE
                binding.capsuleRecordingGroup.visibility = GONE
                // Label priority: unbind retrying, then unbind blocked, then unbind pending,
                // otherwise a prompt to select a device.
                binding.bleDeviceName.setText(
                    when {
                        unbindPending?.accountUnbindRetrying == true ->
                            R.string.device_account_unbind_retrying
                        unbindPending?.accountUnbindBlocked == true ->
                            R.string.device_account_unbind_incomplete
                        unbindPending != null -> R.string.device_account_unbind_pending
                        else -> R.string.home_select_device
                    }
                )
                binding.bleDeviceIcon.scaleType = ImageView.ScaleType.FIT_CENTER
                binding.bleDeviceIcon.setImageResource(R.drawable.ic_fig_settings_device)
                binding.bleRecordingMode.visibility = GONE
                binding.bleDeviceName.setTextColor(ContextCompat.getColor(context, R.color.fig_device_capsule_name))
                binding.bleBatteryText.text = ""
                binding.bleBatteryText.visibility = GONE
                binding.bleBatteryText.setTextColor(ContextCompat.getColor(context, R.color.fig_device_capsule_name))
                binding.bleBatteryTrack.visibility = GONE
                binding.bleStatusDot.visibility = GONE
                binding.bleBluetoothIcon.visibility = GONE
                binding.bleReconnectIcon.visibility = GONE
                updateReconnectAnimation(false)
                binding.firmwareUpdateDot.visibility = GONE
                binding.deviceStatusPill.visibility = GONE
                binding.deviceCapsule.isEnabled = true
                // The battery text was just cleared, so the description is only the label. For
                // example, it becomes the select-device text with no trailing comma.
                binding.deviceCapsule.contentDescription = listOf(
                    binding.bleDeviceName.text, binding.bleBatteryText.text
                ).filter { it.isNotEmpty() }.joinToString(", ")
                // The listener captures unbindPending from this render. With no pending unbind and
                // a host callback, the callback wins; otherwise device management opens.
                binding.deviceCapsule.setOnClickListener {
                    if (unbindPending == null) onDeviceInfoClick?.let { callback -> callback(); return@setOnClickListener }
                    context.startActivity(Intent(context, DeviceManagementActivity::class.java))
                }
                binding.layoutCurrentModeWithPill()
                // No time-limited state is shown in this branch, so any pending expiry re-render
                // is cancelled.
                removeCallbacks(expiryRunnable)
                onProjection?.invoke(HomeSyncProjection.project(buildInput(null)))
                return
            }
            // Views keep their last state between renders, so everything the no-device branch hid
            // or rewired is restored here.
            binding.deviceCapsule.isEnabled = true
            binding.deviceCapsule.setOnClickListener { onDeviceInfoClick?.invoke() }
            binding.bleBatteryTrack.visibility = VISIBLE
            binding.bleBatteryText.visibility = VISIBLE
            binding.bleStatusDot.visibility = VISIBLE
            binding.bleBluetoothIcon.visibility = VISIBLE

            // devicePaired is overridden to whether there is something to display. During a switch
            // to a valid target, the header therefore counts as paired even when no device is
            // active.
            val projection = HomeSyncProjection.project(buildInput(device).copy(devicePaired = displayDevice != null))
            applyDisplayState(projection.capsule)
            // When there is no device to display, the capsule views keep their previous contents.
            if (displayDevice != null) renderCapsule(displayDevice, capable, projection, switchState)
            renderPill(projection.pill)
            binding.layoutCurrentModeWithPill()
            // The timer runs after painting so it tracks the projection just shown.
            armExpiryTimer(projection)
            onProjection?.invoke(projection)
        } catch (e: Exception) {
            Log.e(TAG, "设备状态渲染失败", e)
        }
    }

    /**
     * A snapshot of every input at call time. The sync status is filtered again here because the
     * scope or attempt may have changed since updateFileSyncStatus stored it.
     */
    private fun buildInput(device: BleDeviceInfo?): HomeSyncProjection.Input {
        val currentDevice = device
        // Presence is read once so the status, recording, paused and save-state flags all come
        // from the same value.
        val recordingPresence = bleDeviceManager.currentDeviceRecordingPresence()
        val switchState = bleDeviceManager.switchState.value
        val scope = currentPresentationScope()
        val attemptIdentity = ImportTaskRepository.getInstance(context).activeIdentity.value
        // The stored task only counts if the current scope accepts it for the active attempt; with
        // no scope, there is no task.
        val task = scope?.task(persistedTask, attemptIdentity)
        val syncStatus = latestSyncStatus?.takeIf {
            scope?.matchesAttempt(it.identity, attemptIdentity) == true ||
                it.hasCurrentAutomaticStartStatus(
                    scope,
                    bleDeviceManager.currentDeviceControlSession()?.transportEpoch
                )
        }

        // OFFLINE and CHECKING make the status not current, and PAUSED counts as both recording
        // and paused. The pending count is passed only while its scope equals the current non-null
        // scope. A start failure is passed only while its status is current and
        // AutomaticImportStartRecovery.stillCurrent accepts it for the live battery percent.
        return HomeSyncProjection.Input(
            devicePaired = currentDevice != null,
            connectionState = DeviceSwitchPolicy.headerConnectionState(
                switchState,
                bleDeviceManager.activeDeviceConnectionState()
            ),
            bluetoothEnabled = isBluetoothEnabled(),
            recordingStatusCurrent = recordingPresence !in setOf(
                DeviceRecordingPresence.OFFLINE,
                DeviceRecordingPresence.CHECKING
            ),
            isRecording = recordingPresence in setOf(
                DeviceRecordingPresence.RECORDING,
                DeviceRecordingPresence.PAUSED
            ),
            isRecordingPaused = recordingPresence == DeviceRecordingPresence.PAUSED,
            recordingSaveState = effectiveRecordingSaveState(recordingPresence),
            task = task,
            syncStatus = syncStatus,
            batteryPercent = bleDeviceManager.deviceRuntimeStatus.value.liveBatteryPercent,
            deviceSpace = if (currentDevice?.deviceType == DeviceType.MR20) {
                // MR20 space comes from the live runtime storage in megabytes, and missing storage
                // leaves deviceSpace null.
                bleDeviceManager.deviceRuntimeStatus.value.storage
                    ?.let { DeviceFileSyncManager.DeviceSpace(it.freeMb, it.totalMb) }
            } else {
                // Other device types use the last device space reported by the file sync manager.
                recordingManager.fileSyncCoordinator.fileSyncManager.lastDeviceSpace()
            },
            otaProgressPercent = otaProgressPercent,
            fileCatalogEnabled = currentDevice != null && HomeSyncProjection.fileCatalogEnabled(
                DeviceProfileRegistry.profileFor(currentDevice.deviceType)?.capabilities?.fileCatalog == true
            ),
            pendingImportCount = pendingImportCount.takeIf { scope != null && scope == countScope },
            checkingFiles = recordingManager.fileSyncCoordinator.isCheckingDeviceFiles(scope),
            nowMs = System.currentTimeMillis(),
            connectionSuccessRemainingMs = connectionSuccessRemainingMs(),
            recordingAuthorityPending = recordingManager.recordingAuthorityPending.value,
            homeStartPending = recordingManager.homeStartPending.value,
            deviceSwitchState = switchState,
            initialRecordingStatusPending = recordingManager.awaitingInitialDeviceRecordingStatus,
            automaticRecoveryPending = ImportTaskRenderState.automaticRecoveryNotice(
                task,
                attemptIdentity,
                recordingManager.fileSyncCoordinator.automaticRecoveryUi.value
            ) != null,
            automaticStartFailure = syncStatus?.automaticStartFailure?.takeIf { failure ->
                syncStatus.hasCurrentAutomaticStartStatus(
                    scope,
                    bleDeviceManager.currentDeviceControlSession()?.transportEpoch
                ) && AutomaticImportStartRecovery.stillCurrent(
                    failure,
                    bleDeviceManager.deviceRuntimeStatus.value.liveBatteryPercent
                )
            }
        )
    }

    /**
     * Uses the same switch-aware policy as buildInput, so the capsule's link display agrees with
     * the projection.
     */
    private fun headerConnectionState(): ConnectionState {
        return DeviceSwitchPolicy.headerConnectionState(
            bleDeviceManager.switchState.value,
            bleDeviceManager.activeDeviceConnectionState()
        )
    }

    /**
     * Remaining time of the success window, or null once it has run out. For example, a deadline
     * of 10_000 at time 9_200 gives 800, and at 10_500 gives null. The 0 set in initialize also
     * yields null.
     */
    private fun connectionSuccessRemainingMs(): Long? =
        (connectionSuccessDeadlineElapsedMs - SystemClock.elapsedRealtime()).takeIf { it > 0 }

    /**
     * Only NOT_PAIRED shows the pair button, and every other capsule state shows the strip. The
     * recording pulse is stopped in pair-button mode, and a change is logged only when the mode
     * actually switches.
     */
    private fun applyDisplayState(capsule: HomeSyncProjection.CapsuleState) {
        val target = if (capsule == HomeSyncProjection.CapsuleState.NOT_PAIRED) {
            DisplayState.PAIR_BUTTON
        } else DisplayState.DEVICE_STRIP
        if (currentDisplayState != target) {
            Log.d(TAG, "容器状态变化: $currentDisplayState -> $target")
            currentDisplayState = target
        }
        if (target == DisplayState.PAIR_BUTTON) {
            updateRecordingStatusPulse(false)
        }
        binding.blePairButtonContainer.visibility = if (target == DisplayState.PAIR_BUTTON) VISIBLE else GONE
        binding.deviceStripContainer.visibility = if (target == DisplayState.DEVICE_STRIP) VISIBLE else GONE
    }

    /** 录制进行中时让状态点呼吸闪动。 */
    private var recordingPulseAnimator: ValueAnimator? = null

    /**
     * ZERO_DURATION is the fallback when DurationFormatter returns null. The battery width is used
     * only when the track has no fixed width. DISABLED_ALPHA dims recording controls that cannot
     * be used.
     */
    private companion object {
        const val TAG = "DeviceStatusView"
        const val ZERO_DURATION = "00:00"

        const val BATTERY_TRACK_DP = 16  // 电池条默认宽度（dp）
        const val DISABLED_ALPHA = 0.35f
    }

    /**
     * A capsule in RECORDING state still shows the idle row while a home start is pending.
     */
    private fun renderCapsule(
        device: BleDeviceInfo,
        capable: DeviceModel,
        projection: HomeSyncProjection,
        switchState: DeviceSwitchState
    ) {
        val isRecording = projection.capsule == HomeSyncProjection.CapsuleState.RECORDING &&
            !recordingManager.homeStartPending.value
        val recordingControls = DeviceRecordingControlPolicy.accessFor(device.deviceType)
            .remoteStartStop
        binding.capsuleIdleGroup.visibility = if (isRecording) GONE else VISIBLE
        binding.capsuleRecordingGroup.visibility = if (isRecording) VISIBLE else GONE
        // The description is reset here on every render. The status, mode, Bluetooth and headset
        // steps that follow each append ", text" to it, so this must run first.
        binding.deviceCapsule.contentDescription = context.getString(
            if (recordingControls) R.string.cd_capsule_recording_control
            else R.string.cd_capsule_device
        )

        val linkState = headerConnectionState()
        renderStatusDot(device, isRecording, linkState)
        // renderStatusDot only tints the dot, so visibility is forced here; renderIdleRow hides
        // the dot on the other path.
        if (isRecording) binding.bleStatusDot.visibility = VISIBLE
        renderDeviceArtwork(device)
        if (isRecording) {
            renderRecordingRow()
        } else {
            renderIdleRow(device, capable, linkState, projection.pill)
        }
        // The headset indicator is bound only outside a switch, on whichever icon belongs to the
        // visible row. A non-null description it returns is appended.
        if (switchState == DeviceSwitchState.Idle) {
            val indicator = if (isRecording) {
                binding.homeRecordingProHeadsetIcon
            } else {
                binding.homeProHeadsetIcon
            }
            indicator.bindProHeadsetIndicator(bleDeviceManager)?.let { proDescription ->
                binding.deviceCapsule.contentDescription =
                    "${binding.deviceCapsule.contentDescription}, $proDescription"
            }
        }
        // The firmware dot needs three things at once: a profile with firmware update capability,
        // a known update, and a connected header link.
        binding.firmwareUpdateDot.visibility = if (
            DeviceProfileRegistry.profileFor(device.deviceType)?.capabilities?.firmwareUpdate == true &&
            FirmwareUpdateChecker.hasUpdate() &&
            linkState == ConnectionState.CONNECTED
        ) VISIBLE else GONE
    }

    /**
     * transitionPill covers the pill states that already describe connectivity. In those states,
     * the Bluetooth label is left out of the description and the disconnected battery text is
     * hidden.
     */
    private fun renderIdleRow(
        device: BleDeviceInfo,
        capable: DeviceModel,
        connectionState: ConnectionState,
        pill: PillState?
    ) {
        val transitionPill = pill == PillState.BluetoothOff ||
            pill == PillState.Disconnected || pill == PillState.Connecting ||
            pill == PillState.Switching || pill == PillState.RestoringDevice
        binding.bleStatusDot.visibility = GONE
        binding.bleBluetoothIcon.visibility = VISIBLE
        renderBluetoothConnection(connectionState, accessibilityVisible = !transitionPill)
        binding.bleDeviceName.text = context.getString(
            DeviceUiProfileRegistry.profileFor(device.deviceType).productNameRes(capable)
        )
        // A mode label is computed only while connected; otherwise null goes to
        // bindCurrentDeviceMode.
        val modeRes = if (connectionState == ConnectionState.CONNECTED) {
            bleDeviceManager.deviceRuntimeStatus.value.currentModeLabelRes(
                bleDeviceManager.currentDeviceControlSession(),
                bleDeviceManager.activeDeviceModel()
            )
        } else null
        binding.bleRecordingMode.bindCurrentDeviceMode(modeRes)
        modeRes?.let {
            binding.deviceCapsule.contentDescription =
                "${binding.deviceCapsule.contentDescription}, ${context.getString(it)}"
        }
        binding.bleDeviceName.setTextColor(
            ContextCompat.getColor(context, R.color.fig_device_capsule_name)
        )

        // While connected, the battery display is computed from Bluetooth state, the live percent,
        // the device's reported level and the default low-battery threshold.
        if (connectionState == ConnectionState.CONNECTED) {
            val bluetoothEnabled = isBluetoothEnabled()
            renderBattery(
                DeviceBatteryDisplay.forHomeCapsule(
                    true,
                    bluetoothEnabled,
                    bleDeviceManager.deviceRuntimeStatus.value.liveBatteryPercent,
                    device.batteryLevel,
                    HomeSyncProjection.PillThresholds.DEFAULT.batteryLowPercent
                )
            )
        } else {
            binding.bleBatteryTrack.visibility = GONE
            binding.bleBatteryText.visibility = if (transitionPill) GONE else VISIBLE
            binding.bleBatteryText.setTextColor(
                ContextCompat.getColor(context, R.color.fig_device_capsule_name)
            )
            // Priority of the replacement text: Bluetooth off, then disconnected, then connecting
            // for any other state.
            binding.bleBatteryText.setText(when {
                !isBluetoothEnabled() -> R.string.device_status_bluetooth_off
                connectionState == ConnectionState.DISCONNECTED -> R.string.device_status_disconnected
                else -> R.string.device_status_connecting
            })
        }

        // The idle row never shows the reconnect icon, and it is also disabled.
        binding.bleReconnectIcon.visibility = GONE
        binding.bleReconnectIcon.isEnabled = false
    }

    /**
     * connected needs Bluetooth on and CONNECTED. connecting needs Bluetooth on and a state that
     * is neither DISCONNECTED nor connected. With Bluetooth off both are false, so the
     * disconnected icon shows whatever the state. A connecting icon is drawn at 0.55 alpha.
     */
    private fun renderBluetoothConnection(state: ConnectionState, accessibilityVisible: Boolean) {
        val bluetoothOn = isBluetoothEnabled()
        val connected = bluetoothOn && state == ConnectionState.CONNECTED
        val connecting = isBluetoothEnabled() && state != ConnectionState.DISCONNECTED && !connected
        binding.bleBluetoothIcon.setImageResource(
            if (connected || connecting) R.drawable.ic_onboarding_bluetooth
            else R.drawable.ic_home_bluetooth_disconnected
        )
        binding.bleBluetoothIcon.imageTintList = ContextCompat.getColorStateList(
            context,
            if (connected || connecting) R.color.color_blue
            else R.color.fig_import_tint_neutral
        )
        binding.bleBluetoothIcon.alpha = if (connecting) 0.55f else 1f
        // The icon is still updated when hidden from accessibility; only the label is skipped.
        if (!accessibilityVisible) return
        val label = context.getString(
            when {
                !isBluetoothEnabled() -> R.string.device_status_bluetooth_off
                connected -> R.string.device_status_connected
                connecting -> R.string.device_pill_connecting
                else -> R.string.device_status_disconnected
            }
        )
        binding.deviceCapsule.contentDescription =
            "${binding.deviceCapsule.contentDescription}, $label"
    }

    /**
     * A positive fixed track width is used as is; otherwise 16dp is converted, for example 44px at
     * density 2.75. The fill is 0 for an unknown percent, and otherwise at least 1px. For example,
     * 44 × 0.5 gives 22px.
     */
    private fun renderBattery(battery: DeviceBattery) {
        val trackWidth = binding.bleBatteryTrack.layoutParams.width.takeIf { it > 0 }
            ?: (BATTERY_TRACK_DP * resources.displayMetrics.density).toInt()
        binding.bleBatteryFill.updateLayoutParams {
            width = if (battery.percent == null) 0 else max(1, (trackWidth * battery.fillFraction).toInt())
        }
        binding.bleBatteryFill.backgroundTintList = ContextCompat.getColorStateList(
            context,
            if (battery.isLow) R.color.device_battery_low else R.color.device_battery_normal
        )
        // A known percent goes through the percent format; an unknown one shows the
        // unknown-battery text. Text and fill share the low or normal color.
        binding.bleBatteryText.text = battery.percent?.let {
            context.getString(R.string.percent_fmt, it) ?: context.getString(R.string.dd_battery_unknown)
        } ?: context.getString(R.string.dd_battery_unknown)
        binding.bleBatteryText.setTextColor(ContextCompat.getColor(
            context,
            if (battery.isLow) R.color.device_battery_low else R.color.device_battery_normal
        ))
    }

    /**
     * The artwork comes from the UI profile for the device type, with a mipmap resource passed as
     * the extension's second argument.
     */
    private fun renderDeviceArtwork(device: BleDeviceInfo) {
        binding.bleDeviceIcon.renderDeviceArtwork(
            DeviceUiProfileRegistry.profileFor(device.deviceType).artwork,
            R.mipmap.ic_ble_device_charging
        )
    }

    /**
     * Button visibility first follows the device type's control policy, before any pending state
     * is considered.
     */
    private fun renderRecordingRow() {
        val capability = bleDeviceManager.activeDeviceInfo()?.deviceType ?: DeviceType.UNKNOWN
        val controls = DeviceRecordingControlPolicy.accessFor(capability)
        binding.capsuleRecordingPause.visibility =
            if (controls.pauseResume) VISIBLE else GONE
        binding.capsuleRecordingStop.visibility =
            if (controls.remoteStartStop) VISIBLE else GONE

        // Until the recording state is confirmed, hide the controls and show the checking label.
        if (recordingManager.recordingAuthorityPending.value) {
            binding.capsuleRecordingPause.visibility = GONE
            binding.capsuleRecordingStop.visibility = GONE
            binding.capsuleRecordingDuration.setText(R.string.device_recording_checking_compact)
            binding.deviceCapsule.contentDescription =
                context.getString(R.string.dual_unknown) + " " +
                    (DurationFormatter.format(recordingManager.lastConfirmedDurationMs)
                        ?: ZERO_DURATION)
            return
        }

        // Each pending state is true from either the local ack or the manager's own pending flag,
        // so the label shows on the tap and stays while the manager works.
        val paused = recordingManager.isPaused.value
        val pauseResumePending = recordingManager.pauseResumePending.value
        val stopping = recordingAck == RecordingAck.STOPPING ||
            recordingManager.isStopping.value
        val pausing = recordingAck == RecordingAck.PAUSING ||
            pauseResumePending == PauseResumeArbiter.Pending.PAUSE
        val resuming = recordingAck == RecordingAck.RESUMING ||
            pauseResumePending == PauseResumeArbiter.Pending.RESUME

        // Label priority: stopping, pausing, resuming, an approximate duration (generic recording
        // text), then the formatted duration.
        binding.capsuleRecordingDuration.text = when {
            stopping -> context.getString(R.string.ble_recording_stopping)
            pausing -> context.getString(R.string.ble_recording_pausing)
            resuming -> context.getString(R.string.ble_recording_resuming)
            recordingManager.durationApproximate.value -> context.getString(R.string.ble_recording)
            else -> (DurationFormatter.format(recordingManager.recordingDuration.value) ?: ZERO_DURATION)
        }

        // MR20 reports its own control support; other devices use the recording manager's flag.
        val pauseCapable = if (bleDeviceManager.activeDeviceInfo()?.deviceType == DeviceType.MR20) {
            // For MR20, the device manager decides whether pause and resume are possible; for
            // other types, the recording manager's pauseResumeSupported flag decides.
            bleDeviceManager.supportsMr20RecordingControls()
        } else recordingManager.pauseResumeSupported.value
        // Pause and resume are enabled only if policy allows them, nothing is pending, the pause
        // state is known and the device is capable. Stop only requires policy and no stop in
        // progress.
        val pauseResumeEnabled = controls.pauseResume &&
            !stopping && !pausing && !resuming &&
            !recordingManager.pauseStateUnknown.value &&
            pauseCapable
        binding.capsuleRecordingPause.isEnabled = pauseResumeEnabled
        binding.capsuleRecordingPause.alpha = if (pauseResumeEnabled) 1f else DISABLED_ALPHA
        val stopEnabled = controls.remoteStartStop && !stopping
        binding.capsuleRecordingStop.isEnabled = stopEnabled
        binding.capsuleRecordingStop.alpha = if (stopEnabled) 1f else DISABLED_ALPHA
        // The icon and description show the action the tap will take: resume while paused, pause
        // otherwise.
        binding.capsuleRecordingPause.setImageResource(
            if (paused) R.drawable.ic_record_resume_white else R.drawable.ic_record_pause_white
        )
        binding.capsuleRecordingPause.contentDescription = context.getString(
            if (paused) R.string.cd_capsule_recording_resume else R.string.cd_capsule_recording_pause
        )
    }

    /**
     * Tint priority: paused recording, then recording, then connected while charging, then
     * connected, then disconnected. Any other state gets the same amber as a paused recording.
     */
    private fun renderStatusDot(
        device: BleDeviceInfo,
        isRecording: Boolean,
        connectionState: ConnectionState
    ) {
        binding.bleStatusDot.imageTintList = ContextCompat.getColorStateList(context, when {
            isRecording && recordingManager.isPaused.value ->
                R.color.fig_import_tint_amber
            isRecording -> R.color.color_device_status_recording
            connectionState == ConnectionState.CONNECTED && device.isCharging ->
                R.color.fig_import_tint_amber
            connectionState == ConnectionState.CONNECTED ->
                R.color.fig_device_status_connected
            connectionState == ConnectionState.DISCONNECTED ->
                R.color.fig_import_tint_neutral
            else -> R.color.fig_import_tint_amber
        })
        // The dot pulses only while recording is active and fully settled. It stops during any
        // pause, stop, authority, start or pause-state uncertainty.
        updateRecordingStatusPulse(isRecording && !recordingManager.isPaused.value &&
            !recordingManager.isStopping.value &&
            !recordingManager.recordingAuthorityPending.value &&
            !recordingManager.homeStartPending.value &&
            !recordingManager.pauseStateUnknown.value &&
            recordingManager.pauseResumePending.value == PauseResumeArbiter.Pending.NONE)
    }

    /**
     * The pulse runs only while the view is shown in a visible window and system animations are
     * enabled. It is created once, so repeated renders do not restart it.
     */
    private fun updateRecordingStatusPulse(active: Boolean) {
        if (active && isShown && windowVisibility == VISIBLE &&
            ValueAnimator.areAnimatorsEnabled()
        ) {
            if (recordingPulseAnimator == null) {
                // Alpha swings between 0.65 and 1, reversing every 1050ms, indefinitely.
                recordingPulseAnimator = ValueAnimator.ofFloat(0.65f, 1f).apply {
                    duration = 1050L
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                    addUpdateListener { binding.bleStatusDot.alpha = it.animatedValue as Float }
                    start()
                }
            }
        } else {
            // Cancelling alone would leave the dot at whatever alpha the animation reached, so
            // alpha is reset to 1.
            recordingPulseAnimator?.cancel()
            recordingPulseAnimator = null
            binding.bleStatusDot.alpha = 1f
        }
    }

    /**
     * A null state hides the pill, stops the spinner, and clears the tag the click listener and
     * animator read.
     */
    private fun renderPill(state: PillState?) {
        val pill = binding.deviceStatusPill
        if (state == null) {
            updateReconnectAnimation(false)
            pill.visibility = GONE
            pill.tag = null
            pill.isClickable = false; pill.isFocusable = false
            return
        }

        val spec = pillSpec(state)
        val density = resources.displayMetrics.density

        pill.visibility = VISIBLE
        pill.tag = state
        // Silent states still show but cannot be tapped or focused, which matches the click
        // listener's check.
        pill.isClickable = state !in silentPillStates; pill.isFocusable = pill.isClickable
        pill.text = spec.text
        pill.setTag(R.id.home_pill_full_text, pill.text)
        pill.setBackgroundResource(R.drawable.bg_fig_device_pill)
        pill.setPadding((10 * density).toInt(), 0, (10 * density).toInt(), 0)
        pill.compoundDrawablePadding = (6 * density).toInt()
        pill.contentDescription = spec.contentDescription

        pill.setTextColor(ContextCompat.getColor(context, spec.colorRes))
        // mutate gives this view its own drawable state, so tinting it does not change other users
        // of the same resource.
        val icon = ContextCompat.getDrawable(context, spec.iconRes)?.mutate()
        if (state in setOf(
                PillState.Connecting, PillState.Switching, PillState.RestoringDevice,
                PillState.Checking, PillState.InitialRecordingStatus
            ) && icon != null
        ) icon.setTint(ContextCompat.getColor(context, spec.colorRes))
        // Intrinsic bounds give the icon real bounds, which updateReconnectAnimation copies into
        // its rotating wrapper.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(pill, icon, null, null, null)

        // Spin the icon while a connection, switch or check is in progress
        val shouldRotate = state == PillState.Connecting ||
            state == PillState.Switching ||
            state == PillState.RestoringDevice ||
            state == PillState.Checking ||
            (state == PillState.InitialRecordingStatus && hasLiveStatusQuery())
        // Every render with a spinning state passes the fresh icon, so the wrapper always wraps
        // the icon just set.
        updateReconnectAnimation(shouldRotate, icon)
    }

    /**
     * Safe before initialize, when it answers false.
     */
    private fun hasLiveStatusQuery(): Boolean =
        ::recordingManager.isInitialized && recordingManager.isRecordingStatusQueryInFlight()

    /**
     * The retry text says the connection failed only when there is an active device, the account
     * gate is OPEN, and the manager reports a pairing failure for that device, generation and
     * transport epoch.
     */
    private fun disconnectedRetryText(): Int {
        val ref = bleDeviceManager.activeDeviceRef.value
        val snapshot = AccountEpochGates.get(context).snapshot()
        return if (ref != null && snapshot.state == AccountEpochGate.State.OPEN &&
            bleDeviceManager.pairingFailedFor(
                ref,
                snapshot.generation,
                bleDeviceManager.pairingTransportEpoch()
            )
        ) {
            R.string.home_connection_failed_retry
        } else {
            R.string.home_disconnected_retry
        }
    }

    /**
     * With no active device, the UNKNOWN type's profile is used.
     */
    private fun currentUiProfile(): DeviceUiProfile =
        DeviceUiProfileRegistry.profileFor(bleDeviceManager.activeDeviceInfo()?.deviceType ?: DeviceType.UNKNOWN)

    /**
     * Strings are resolved on every call, so text, descriptions and the disconnected retry choice
     * reflect current state. The when has no else branch, so a new PillState needs a branch here.
     */
    private fun pillSpec(state: PillState): PillSpec = when (state) {
        PillState.Saving -> PillSpec(
            iconRes = R.drawable.ic_fig_pill_refresh,
            colorRes = R.color.fig_import_tint_neutral,
            text = context.getString(R.string.home_status_syncing),
            contentDescription = context.getString(R.string.device_pill_saving_desc)
        )
        PillState.SavePendingConfirm -> PillSpec(
            iconRes = R.drawable.ic_fig_pill_alert_amber,
            colorRes = R.color.fig_import_tint_amber,
            text = context.getString(R.string.home_status_confirmation),
            contentDescription = context.getString(R.string.device_pill_save_pending_desc)
        )
        PillState.Connecting -> PillSpec(
            iconRes = R.drawable.ic_fig_pill_refresh,
            colorRes = R.color.color_blue,
            text = context.getString(R.string.home_status_connecting),
            contentDescription = context.getString(R.string.device_pill_connecting_desc)
        )
        PillState.Switching, PillState.RestoringDevice -> PillSpec(
            iconRes = R.drawable.ic_fig_pill_refresh,
            colorRes = R.color.color_blue,
            text = context.getString(if (state == PillState.Switching) R.string.home_status_switching else R.string.home_status_restoring),
            contentDescription = context.getString(if (state == PillState.Switching) R.string.home_status_switching else R.string.home_status_restoring)
        )
        // While a status query is live, the pill reads as checking in blue; otherwise it asks for
        // confirmation in amber.
        PillState.InitialRecordingStatus -> hasLiveStatusQuery().let { live -> PillSpec(
            iconRes = R.drawable.ic_fig_pill_refresh,
            colorRes = if (live) R.color.color_blue else R.color.fig_import_tint_amber,
            text = context.getString(if (live) R.string.device_recording_checking_compact else R.string.home_status_confirmation),
            contentDescription = context.getString(R.string.dual_unknown)
        ) }
        PillState.Connected -> PillSpec(
            iconRes = R.drawable.ic_fig_import_check,
            colorRes = R.color.fig_import_tint_green,
            text = context.getString(R.string.device_connected),
            contentDescription = context.getString(R.string.device_connected)
        )
        PillState.Disconnected -> PillSpec(
            iconRes = R.drawable.ic_fig_pill_refresh,
            colorRes = R.color.color_blue,
            text = context.getString(R.string.device_pill_disconnected),
            contentDescription = context.getString(disconnectedRetryText())
        )
        PillState.BluetoothOff -> PillSpec(
            iconRes = R.drawable.ic_fig_pill_alert_amber,
            colorRes = R.color.fig_import_tint_amber,
            text = context.getString(R.string.ble_enable_title),
            contentDescription = context.getString(
                R.string.device_pill_bluetooth_off_desc_fmt,
                context.getString(currentUiProfile().productNameRes)
            )
        )
        PillState.Checking -> PillSpec(
            iconRes = R.drawable.ic_fig_pill_refresh,
            colorRes = R.color.color_blue,
            text = context.getString(R.string.home_status_checking),
            contentDescription = context.getString(R.string.device_pill_checking_desc)
        )
        is PillState.ImportStartBlocked -> PillSpec(
            iconRes = R.drawable.ic_fig_pill_alert_amber,
            colorRes = R.color.fig_import_tint_amber,
            text = context.getString(R.string.import_bar_paused_title),
            contentDescription = context
                .getString(state.failure.messageRes())
        )
        is PillState.PendingImport -> PillSpec(
            iconRes = R.drawable.ic_fig_pill_download,
            colorRes = R.color.fig_import_tint_blue,
            text = context.getString(R.string.home_status_import_count, state.count),
            contentDescription = AppLocaleResolver.quantityString(context, R.plurals.device_pill_pending_import_desc, state.count, state.count)
        )
        PillState.StorageLow -> PillSpec(
            iconRes = R.drawable.ic_fig_pill_alert_amber,
            colorRes = R.color.fig_import_tint_amber,
            text = context.getString(R.string.device_pill_storage_low),
            contentDescription = context.getString(R.string.device_pill_storage_low_hint)
        )
        PillState.BatteryLow -> PillSpec(
            iconRes = R.drawable.ic_fig_pill_alert_amber,
            colorRes = R.color.fig_import_tint_amber,
            text = context.getString(R.string.device_pill_battery_low),
            contentDescription = context.getString(R.string.device_pill_battery_low_hint)
        )
    }

    /**
     * Any earlier timer is removed first, so at most one expiry re-render is pending. For example,
     * 1200ms and 400ms remaining schedules a render in 400ms, and with neither value there is
     * none.
     */
    private fun armExpiryTimer(projection: HomeSyncProjection) {
        removeCallbacks(expiryRunnable)
        val riches = listOfNotNull(projection.successRemainingMs, projection.connectionSuccessRemainingMs)
        riches.minOrNull()?.let { postDelayed(expiryRunnable, it) }
    }

    /**
     * A missing adapter or a missing permission both count as off. Each call reads the current
     * adapter state.
     */
    private fun isBluetoothEnabled(): Boolean {
        return try {
            BluetoothAdapter.getDefaultAdapter()?.isEnabled ?: false
        } catch (e: SecurityException) {
            Log.w(TAG, "读取蓝牙开关状态缺少权限", e)
            false
        }
    }

    /**
     * 设备状态容器的显示状态
     */
    private enum class DisplayState {
        PAIR_BUTTON,     // 未配对，显示中央配对按钮
        DEVICE_STRIP     // 已配对，显示设备带
    }

    // 胶囊的图标、颜色、文案与无障碍描述
    private data class PillSpec(
        val iconRes: Int,
        val colorRes: Int,
        val text: String,
        val contentDescription: String
    )

    /**
     * Host-provided values read by buildInput. pendingImportCount is paired with countScope, and
     * latestSyncStatus is filtered again on every render.
     */
    private var pendingImportCount: Int? = null
    private var latestSyncStatus: FileSyncStatus? = null
    private var countScope: DeviceImportPresentationScope? = null

    private var persistedTask: ImportTask? = null
    private var otaProgressPercent: Int? = null
    /**
     * The running spin loop and the RotateDrawable that wraps the current pill icon.
     */
    private var reconnectAnimator: ValueAnimator? = null
    private var reconnectDrawable: RotateDrawable? = null

    /**
     * The spin runs only when requested, attached, shown in a visible window, and system
     * animations are enabled; otherwise everything is torn down.
     */
    private fun updateReconnectAnimation(shouldRun: Boolean, icon: Drawable? = null) {
        val canAnimate = shouldRun && isAttachedToWindow && isShown && windowVisibility == VISIBLE &&
            ValueAnimator.areAnimatorsEnabled()
        if (canAnimate) {
            if (icon != null) {
                val originalBounds = Rect(icon.bounds)

                // A new wrapper around the fresh icon starts at the running animator's level, so a
                // re-render mid-spin does not jump back to 0°.
                reconnectDrawable = RotateDrawable().apply {
                    setDrawable(icon)
                    fromDegrees = 0f
                    toDegrees = 360f
                    level = (reconnectAnimator?.animatedValue as? Int) ?: 0
                    // 恢复原始 bounds，确保图标尺寸正确
                    bounds = originalBounds
                }
                // Unlike the intrinsic-bounds setter, this one keeps the wrapper's copied bounds,
                // so the icon keeps its size.
                binding.deviceStatusPill.setCompoundDrawablesRelative(reconnectDrawable, null, null, null)
            }
            // A same-state projection must not restart an already-running loop.
            if (reconnectAnimator != null) return
            // On a RotateDrawable, levels 0 to 10000 map linearly to fromDegrees through
            // toDegrees. With a 1000ms linear repeat, this is one full turn per second.
            reconnectAnimator = ValueAnimator.ofInt(0, 10000).apply {
                duration = 1000
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener {
                    // When the view stops being visible, the loop ends itself. For the
                    // initial-status pill without a live query, render runs instead, and
                    // renderPill then asks for no rotation.
                    if (ValueAnimator.areAnimatorsEnabled() && isAttachedToWindow &&
                        isShown && windowVisibility == VISIBLE) {
                        if (binding.deviceStatusPill.tag == PillState.InitialRecordingStatus &&
                            !hasLiveStatusQuery()
                        ) return@addUpdateListener render()
                        reconnectDrawable?.level = it.animatedValue as Int
                        binding.deviceStatusPill.invalidate()
                    } else updateReconnectAnimation(false)
                }
                start()
            }
        } else {
            // Only the wrapper's level is reset; the pill keeps whatever icon renderPill last set.
            reconnectAnimator?.cancel()
            reconnectAnimator = null
            reconnectDrawable?.level = 0
            reconnectDrawable = null
        }
    }

    /**
     * Hiding stops the spinner at once. The follow-up render restarts animations when the view
     * becomes visible again, because they check isShown.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility != VISIBLE) updateReconnectAnimation(false)
        if (::bleDeviceManager.isInitialized && ::recordingManager.isInitialized) {
            render()
        }
    }

    /**
     * A hidden window stops the pulse; the render afterwards restarts it when the window is
     * visible again.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility != VISIBLE) {
            updateRecordingStatusPulse(false)
        }
        if (::bleDeviceManager.isInitialized && ::recordingManager.isInitialized) {
            render()
        }
    }

    /**
     * Animations require an attached view, so re-rendering after attach lets them start.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (::bleDeviceManager.isInitialized && ::recordingManager.isInitialized) {
            render()
        }
    }

    /**
     * Animators, the expiry callback and the dialog are released before the superclass detaches
     * the view.
     */
    override fun onDetachedFromWindow() {
        updateRecordingStatusPulse(false)
        updateReconnectAnimation(false)
        removeCallbacks(expiryRunnable)
        pillDialog?.dismiss(); pillDialog = null
        super.onDetachedFromWindow()
    }
}
