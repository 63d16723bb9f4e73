/*
 * Drives the home screen's dual-recording dialogs. While the owner is STARTED, it watches the
 * device's recording presence and stop events and keeps one dialog up, a cancellable recording
 * control (volume steps, source label, stop) or a non-cancellable checking/clearing status.
 * `dialog`, `stateView` and the tri-state `shownRecording` always change together, and
 * `pendingStop`/`pendingClear` hold back the normal redraw while a stop is under way. Separately,
 * from construction onward, a bond-mode recovery prompt is kept in step with the recording state.
 * `start()` begins the watchers, and `handleEntry` opens the control from an intent extra.
 */
package com.bravavio.aiows.android.home.view

import android.app.Dialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.device.ConnectionState
import com.bravavio.aiows.android.box.device.DeviceManager
import com.bravavio.aiows.android.box.device.DeviceRecordingPresence
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceSwitchState
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.common.dialog.FigDialog
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class HomeDualRecordingController(
    private val activity: HomeActivity,
    private val lifecycleOwner: LifecycleOwner,
    private val entryCapacity: IntArray,
    private val recording: RecordingManager,
    private val device: DeviceManager,
) {
    private var dialog: Dialog? = null
    private var modeRecoveryDialog: FigDialog? = null
    private var stateView: DualRecordingStateView? = null
    private var entryIntents: DualModeEntryIntents? = null
    private var sourceModel: DeviceSource? = null
    /**
     * True while the recording control is shown, false while the status view is shown, and null
     * when no dialog is open.
     */
    private var shownRecording: Boolean? = null
    private var sourcePickerOpen = false
    /**
     * Set by `beginStop` and cleared by the next presence emission or when no active seat exists.
     * While it is set, `watchRecording` closes the control instead of rebuilding it.
     */
    private var pendingStop = false
    /**
     * Set when a stop-all for the current adapter completes. It makes `render` show CLEARING ahead
     * of every other case, until the next presence emission or a SCOPE_CHANGED failure clears it.
     */
    private var pendingClear = false

    /**
     * Looked up again on every access from the application context, so no reference to the
     * activity is held here.
     */
    private val locator: AiowsServiceLocator
        get() = AiowsServiceLocator.get(activity.applicationContext)

    init {
        // Runs from construction, independently of `start()`, so the recovery prompt is tracked
        // even before the watchers begin.
        lifecycleOwner.lifecycleScope.launch {
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Recovery is only offered while nothing is recording, stopping or awaiting authority.
                combine(
                    recording.bondAppModeRecovery,
                    recording.isRecording,
                    recording.isStopping,
                    recording.recordingAuthorityPending,
                ) { scope, active, stopping, authority -> scope.takeIf { !active && !stopping && !authority } }
                    .collect { scope ->
                        if (scope == null) {
                            // A null scope means recovery is not offered, so any prompt already up
                            // is taken down.
                            modeRecoveryDialog?.dismiss()
                            modeRecoveryDialog = null
                        } else if (modeRecoveryDialog == null) {
                            showBondModeRecovery(scope)
                        }
                    }
            }
        }
    }

    fun start() {
        lifecycleOwner.lifecycleScope.launch {
            // Both watchers are cancelled when the owner drops below STARTED and launched again on
            // return. Each call to `start()` adds another such pair.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { watchRecording() }
                launch { watchEvents() }
            }
        }
    }

    fun handleEntry(intent: Intent) {
        if (!intent.getBooleanExtra(MainActivity.EXTRA_OPEN_DUAL_ACCESS, false)) return
        // The extra is removed before the feature check, so the same intent cannot reopen the
        // control a second time.
        intent.removeExtra(MainActivity.EXTRA_OPEN_DUAL_ACCESS)
        if (!locator.appFeatureAvailability.canOpenDualRecording) return
        // Packs the first value into the high 32 bits and the second into the low bits. For
        // example, [1, 2] gives 0x100000002, which is 4294967298.
        val id = entryCapacity[0].toLong() shl 32 or entryCapacity[1].toLong()
        // Any earlier entry intent is retired before the new one is acquired, so at most one is
        // held at a time.
        retireEntryIntent()
        entryIntents = DualModeEntryIntents(id).also { it.acquire() }
        // The volume is raised to at least 1. Passing false makes the dialog non-cancellable and
        // skips the rebuild if a control is already shown.
        showRecording(max(locator.deviceManagerRepository.recording.value.volume, 1), false)
    }

    fun hasEntryIntent(): Boolean = entryIntents != null

    fun retireEntryIntent() {
        val retiring = entryIntents ?: return
        entryIntents = null
        retiring.retire()
    }

    private suspend fun watchRecording() {
        DomainDeviceRecordingContract.presence(locator.deviceManagerRepository.recording).collect { recording ->
            sourceModel = recording.source
            when {
                // `updateSource` is consulted only when no stop or clear is pending. Of the two
                // flags, pendingClear is checked first, and each is consumed by a single emission.
                !pendingClear && !pendingStop && DomainDeviceRecordingContract.updateSource(recording) ->
                    showRecording(
                        recording.volume,
                        DomainDeviceRecordingContract.surfaceOptions(recording.controlAbility.source),
                        source = sourceModel,
                    )
                pendingClear -> {
                    pendingClear = false
                    closeControl()
                }
                pendingStop -> {
                    pendingStop = false
                    closeControl()
                }
                else -> closeControl()
            }
            // This runs after every branch, so a dialog closed above may reopen right away, for
            // example as a CHECKING or CLEARING status.
            render()
        }
    }

    private suspend fun watchEvents() {
        locator.deviceManagerRepository.events.collect { event -> handleEvent(event) }
    }

    private fun handleEvent(event: DeviceEvent) {
        when (event) {
            is DeviceEvent.StopAllDualModeCompleted -> if (
                event.disconnected.adapterAddress == locator.deviceManagerRepository.readableDeviceSnapshot().device?.adapterAddress
            ) {
                pendingClear = true
                render()
            }

            is DeviceEvent.StopAllDualModeFailed -> if (event.outcome == StopDualModeOutcome.SCOPE_CHANGED && pendingClear) {
                pendingClear = false
                render()
            }

            else -> Unit
        }
    }

    private fun render() {
        val recording = locator.deviceManagerRepository.recording.value
        // The cases are taken in this order. A pending clear wins even when the phase is OFFLINE,
        // and CHECKING with a known source falls through to closing.
        when {
            pendingClear -> onState(RecordingOutcome(RecordingPhase.CLEARING), force = true)
            recording.phase == DeviceRecordingPresence.CHECKING && recording.source == null -> onState(
                RecordingOutcome(RecordingPhase.CHECKING),
                target = dialog == null || stateView == null,
            )
            recording.phase == DeviceRecordingPresence.OFFLINE || recording.phase == DeviceRecordingPresence.CHECKING -> closeControl()
            recording.source == null -> closeControl()
            else -> onState(
                recording.controlAbility.source.toOutcome(),
                force = true,
                manageRetry = false,
            )
        }
    }

    private fun showRecording(volume: Int, allowManage: Boolean, source: DeviceSource? = sourceModel) {
        // A non-manageable request never replaces an open control, but a manageable one always
        // rebuilds it.
        if (dialog != null && shownRecording == true && !allowManage) return
        closeControl()
        val view = DualRecordingStateView(activity)
        val item = surface().apply {
            setContentView(view)
            setCancelable(allowManage)
            // Cancelling also runs `surface().cancel`, which retires the entry intent before this
            // listener starts a stop.
            setOnCancelListener { if (allowManage && activity.activityLifecycleScope.isActive) beginStop() }
        }
        view.onMinimize = { closeControl() }
        view.onDisableClick = { beginStop() }
        view.onVolumeStep = { delta ->
            if (abs(delta) == 1) locator.deviceManagerRepository.runScopedCommand {
                setDualModeRecordingInScope(if (delta > 0) RecordingVolume.RAISE else RecordingVolume.LOWER)
            }
        }
        view.onSourceLabelClick = { showSources(callbackSource = source) }
        dialog = item
        stateView = view
        shownRecording = true
        view.volume.volume = volume.coerceIn(0, 10)
        // The label is taken from the `sourceModel` field, not from the `source` parameter.
        view.sourceName.text = sourceModel?.let(activity::recordingSourceLabel).orEmpty()
        item.show()
    }

    private fun onState(
        outcome: RecordingOutcome,
        target: Boolean = dialog != null,
        force: Boolean = false,
        manageRetry: Boolean = true,
    ) {
        when {
            // A mismatch between the wanted and the shown dialog kind is resolved first. For
            // example, target true with a status shown and a non-status phase rebuilds the
            // control.
            target != (shownRecording == true) -> when {
                !target -> closeControl()
                outcome.phase == RecordingPhase.CHECKING || outcome.phase == RecordingPhase.CLEARING -> showStatus(outcome)
                else -> showRecording(locator.deviceManagerRepository.recording.value.volume, manageRetry)
            }
            outcome.phase == RecordingPhase.CHECKING || outcome.phase == RecordingPhase.CLEARING -> showStatus(outcome)
            // The control is rebuilt only if a dialog exists and a retry, a force, or a status
            // change reported by `statusChanged` asks for it.
            dialog != null && (manageRetry || force || (shownRecording == false && DomainDeviceRecordingContract.statusChanged(outcome))) -> showRecording(locator.deviceManagerRepository.recording.value.volume, manageRetry)
        }
    }

    private fun showStatus(outcome: RecordingOutcome) {
        // An existing status dialog is reused, and only its content is updated below.
        if (dialog == null || shownRecording != false || stateView == null) {
            closeControl()
            val view = DualRecordingStateView(activity)
            // This is a plain Dialog rather than `surface()`, so dismissing the status never
            // retires the entry intent.
            val item = Dialog(activity).apply {
                setContentView(view)
                setCancelable(false)
            }
            dialog = item
            stateView = view
            shownRecording = false
            item.show()
        }
        stateView?.setStatus(outcome, releaseCheckingState = false)
    }

    private fun beginStop() {
        // A second request during a stop or clear only redraws.
        if (pendingStop || pendingClear) {
            render()
            return
        }
        pendingStop = true
        render()
        locator.deviceManagerRepository.recording.value.activeSeat?.let { seat ->
            locator.deviceManagerRepository.launchScopedAction(
                accepted = { locator.deviceManagerRepository.runScopedCommandIfCurrent(seat, true) { stopDualModeRecordingInScope() } },
                unit = {},
            )
        } ?: run {
            // With no active seat, no command is sent and the stop flag is rolled back.
            pendingStop = false
            render()
        }
    }

    private fun closeControl() {
        DomainDeviceRecordingContract.clearSource()
        // The view is captured before the fields are nulled, so it can still be cleared after the
        // dialog is gone.
        val view = stateView
        dialog?.let {
            // The cancel listener is detached and the content swapped for an empty View before
            // dismissing, so the old state view is no longer attached when `clear()` runs.
            it.setOnCancelListener(null)
            it.setContentView(View(activity))
            it.dismiss()
        }
        view?.clear()
        dialog = null
        stateView = null
        shownRecording = null
    }

    private fun showBondModeRecovery(scope: RecordingManager.BondAppModeScope) {
        val shown = FigDialog.Builder(activity)
            .setMessage(activity.getString(R.string.dual_recording_bond_mode_recovery))
            .setPrimaryAction(R.string.ble_scan_open_settings) {
                // The primary action only opens the system Bluetooth settings screen.
                activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            }
            .build()
        modeRecoveryDialog = shown
        shown.show()
    }

    private fun showSources(callbackSource: DeviceSource? = sourceModel, restore: View? = null) {
        // Returns while a picker is already open or when `recordingChanged` reports true for the
        // recording seen by this callback.
        if (sourcePickerOpen || DomainDeviceRecordingContract.recordingChanged(locator.deviceManagerRepository.recording.value, callbackSource, dualMode = true, connected = true)) return
        // With no current source, `callbackSource` is borrowed for one render, the field is then
        // reset to null, and no picker is opened.
        if (sourceModel == null) {
            sourceModel = callbackSource
            render()
            sourceModel = null
            return
        }
        // The flag is set before any dialog is built, so repeated taps are ignored.
        sourcePickerOpen = true
        if (restore != null) dialog?.setContentView(restore)
        val item = Dialog(activity)
        BleSourcePickerDialog(activity).bindRecordingSource(
            lifecycleOwner = lifecycleOwner,
            selectedModel = sourceModel,
            showInputSources = true,
            locator = locator,
            onSelected = { selected ->
                sourceModel = selected
                renderDeviceSource()
                item.dismiss()
                sourcePickerOpen = false
                if (shownRecording == true && callbackSource != null) {
                    // Because `allowManage` is false, this rebuilds only when no dialog remains,
                    // since an open control makes `showRecording` return early.
                    showRecording(locator.deviceManagerRepository.recording.value.volume, false)
                }
            },
            onDismiss = {
                item.dismiss()
                sourcePickerOpen = false
                if (shownRecording == true && callbackSource != null) {
                    showRecording(locator.deviceManagerRepository.recording.value.volume, false)
                }
            },
            onInvalidSource = {
                item.dismiss()
                sourcePickerOpen = false
                closeControl()
            },
        )
        // Re-render the source label whenever the device, its connection or its switch state changes.
        val sourceJob = lifecycleOwner.lifecycleScope.launch {
            // Any change of device, connection or switch state redraws the source label while the
            // picker is up.
            combine(
                device.deviceRef,
                device.connectionState,
                device.switchState,
            ) { _: DeviceRef, _: ConnectionState, _: DeviceSwitchState -> }
                .collect { renderDeviceSource() }
        }
        item.setOnDismissListener {
            // The label job ends with the picker, so it never outlives the dialog.
            sourceJob.cancel()
            sourcePickerOpen = false
            // The saved content is put back only if the control is still the dialog on screen.
            if (restore != null && shownRecording == true) dialog?.setContentView(restore)
        }
        item.show()
    }

    private fun renderDeviceSource() {
        stateView?.sourceName?.text = sourceModel?.let(activity::recordingSourceLabel).orEmpty()
    }

    private fun deviceRecordingKnown(): Boolean =
        device.currentDeviceRecordingPresence() != DeviceRecordingPresence.CHECKING

    /** Waits for the next device status confirmation and reports it if it belongs to the queried session. */
    private suspend fun awaitDevice(): Boolean? {
        var queriedSession: Any? = null
        var confirmed: Boolean? = null
        coroutineScope {
            // The observer starts undispatched, so it is already collecting before the session is
            // read and before `first()` suspends.
            val observer = launch(start = CoroutineStart.UNDISPATCHED) {
                recording.deviceStatusConfirmed.collect {
                    val presence = device.currentDeviceRecordingPresence()
                    if (device.currentDeviceControlSession() == queriedSession &&
                        presence != DeviceRecordingPresence.OFFLINE &&
                        presence != DeviceRecordingPresence.CHECKING
                    ) {
                        // Presence has just been checked to be neither OFFLINE nor CHECKING, so
                        // this records true unless presence becomes CHECKING between the two
                        // reads.
                        confirmed = deviceRecordingKnown()
                    }
                }
            }
            queriedSession = device.currentDeviceControlSession()
            recording.deviceStatusConfirmed.first()
            // `coroutineScope` waits for its children, so the observer must be cancelled for the
            // call to return. `confirmed` stays null if no emission matched the session.
            observer.cancel()
        }
        return confirmed
    }

    private fun surface(): Dialog = object : Dialog(activity) {
        override fun cancel() {
            // Only the dialog that is still current retires the entry intent, so cancelling a
            // stale dialog leaves a newer intent alone.
            if (dialog === this) retireEntryIntent()
            super.cancel()
        }
    }
}
