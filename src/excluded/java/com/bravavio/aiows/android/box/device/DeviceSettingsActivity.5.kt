package com.bravavio.aiows.android.box.device

import android.app.Dialog
import android.view.View
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.device.cellular.CellularUploadEntry
import com.bravavio.aiows.android.databinding.ActivityDeviceSettingsBinding
import com.bravavio.aiows.android.home.mr20.Mr20RecordingMode
import com.bravavio.aiows.android.home.mr20.Mr20RecordingModeSheet
import kotlinx.coroutines.Job

class DeviceSettingsActivity : BaseActivity() {

    private lateinit var binding: ActivityDeviceSettingsBinding

    private fun otaInProgress(): Boolean = getBleDeviceManager().isOtaInProgress()

    internal var defaultSettingsBusy = false
    internal fun activeSettingsFeatures(): DeviceSettingsFeatures {
        return settingsFeaturesFor(activeDeviceType())
    }

    private fun settingsFeaturesFor(deviceType: DeviceType): DeviceSettingsFeatures {
        val base = DeviceSettingsFeaturesRegistry.featuresFor(
                deviceType,
                false
            )
        val heraPro = getBleDeviceManager().activeDeviceModel() == DeviceModel.HERA_CARD_PRO
        return base.copy(
            cellularUpload = CellularUploadEntry.isAvailable(getBleDeviceManager()),
            firmwareUpdate = base.firmwareUpdate,
            firmwareInformation = base.firmwareInformation || heraPro,
            usbFileAccess = base.usbFileAccess && !heraPro,
        )
    }

    private fun allows(action: DeviceSettingsAction): Boolean {
        val currentAccountEpoch = AccountEpochGates.get(this).snapshot()
        val freshDetailsTarget = entryDetailsTarget?.resolve(
            getBleDeviceManager().boundDevicesState.value,
            currentAccountEpoch.generation.takeIf {
                currentAccountEpoch.state == AccountEpochGate.State.OPEN
            }
        )
        // With an entry target set, it must still resolve under an open account epoch; with none,
        // only the other checks apply.
        val entryCurrent = freshDetailsTarget != null || entryDetailsTarget == null
        return detailsEntryCurrent() &&
            entryCurrent &&
            getBleDeviceManager().activeBoundSummary()?.accountUnbindPending != true &&
            activeSettingsFeatures().allows(action)
    }

    private fun currentDetailsTarget(): BoundDeviceDetailsTarget? {
        val current = AccountEpochGates.get(this).snapshot()
        if (current.state != AccountEpochGate.State.OPEN) return null
        return getBleDeviceManager().activeBoundSummary()?.let { summary ->
            BoundDeviceDetailsTarget.of(current.generation, summary)
        }
    }

    private fun renderFileEntryAvailability(
        features: DeviceSettingsFeatures = activeSettingsFeatures(),
    ) {
        val visible = features.fileManagement && fileManagementEntryAvailable()
        binding.btnDeviceFileManager.visibility = if (visible) View.VISIBLE else View.GONE
        binding.dividerFeatureAfterFiles.visibility = if (visible) View.VISIBLE else View.GONE
    }
    private fun fileManagementEntryAvailable(): Boolean {
        // HERA_CARD_PRO shows the file entry without a resolvable target; other models need one
        // that matches the active device.
        return getBleDeviceManager().activeDeviceModel() == DeviceModel.HERA_CARD_PRO ||
            currentFileEntryTarget() != null
    }

    private fun currentFileEntryTarget(): BoundDeviceDetailsTarget? {
        val current = AccountEpochGates.get(this).snapshot()
        val target = entryDetailsTarget ?: currentDetailsTarget() ?: return null
        val resolved = target.resolveForRead(
            getBleDeviceManager().boundDevicesState.value,
            current.generation.takeIf { current.state == AccountEpochGate.State.OPEN },
            getBleDeviceManager().boundDevices.value,
        ) ?: return null
        // Returns the target only when it resolves to a non-null ref equal to the active device
        // ref, so the file entry never points at a different device than the one connected.
        return target.takeIf {
            resolved.ref != null && resolved.ref == getBleDeviceManager().activeDeviceRef.value
        }
    }

    private fun verifiedDetailsSession(
        target: BoundDeviceDetailsTarget,
    ): DeviceSession? {
        val current = AccountEpochGates.get(this).snapshot()
        return target.verifiedControlSession(
            getBleDeviceManager().boundDevicesState.value,
            current.generation.takeIf { current.state == AccountEpochGate.State.OPEN },
            getBleDeviceManager().currentDeviceControlSession(),
            getBleDeviceManager().activeDeviceRef.value,
            getBleDeviceManager().connectionState.value,
            getBleDeviceManager().switchState.value,
        )
    }

    private fun detailsEntryCurrent(): Boolean {
        // Without an entry target the screen counts as current; only a scoped entry can go stale.
        val target = entryDetailsTarget ?: return true
        val current = AccountEpochGates.get(this).snapshot()
        val resolved = target.resolveForRead(
            getBleDeviceManager().boundDevicesState.value,
            current.generation.takeIf { current.state == AccountEpochGate.State.OPEN },
            getBleDeviceManager().boundDevices.value,
        )
        return resolved?.ref != null && resolved.ref == getBleDeviceManager().activeDeviceRef.value
    }

    internal fun openScopedAccountRemoval() {
        val target = entryDetailsTarget
        if (target == null) {
            DeviceAccountRemovalActivity.start(this)
            return
        }
        val current = AccountEpochGates.get(this).snapshot()
        // Returns quietly when the scoped target no longer resolves, rather than falling back to
        // the unscoped removal flow.
        val summary = target.resolve(
            getBleDeviceManager().boundDevicesState.value,
            current.generation.takeIf { current.state == AccountEpochGate.State.OPEN },
        ) ?: return
        DeviceAccountRemovalActivity.start(this, summary, target.accountEpoch)
    }

    private var modeBusy = false
    private var modeDialogSession: DeviceSession? = null
    private var modeSubmitUnconfirmedSession: DeviceSession? = null
    private var modePreviewDialog: Dialog? = null
    private var modePendingSheet: Mr20RecordingModeSheet.Pending? = null
    private var modeRetryJob: Job? = null

    private var entryDetailsTarget: BoundDeviceDetailsTarget? = null

    /**
     * Busy covers both an explicit mode operation and a still-active retry job, so the row does
     * not offer another action while either runs.
     */
    internal fun modeEntryState(retryPending: Boolean = modeRetryJob?.isActive == true): Mr20ModeEntryState {
        val status = getBleDeviceManager().deviceRuntimeStatus.value
        // A submit whose result is unconfirmed for the current control session hides the reported
        // mode, so the row shows Unconfirmed and does not present a possibly stale value as
        // applied.
        val unconfirmed = modeSubmitUnconfirmedSession != null &&
            modeSubmitUnconfirmedSession == getBleDeviceManager().currentDeviceControlSession()
        return Mr20ModeEntryState.of(
            connection = getBleDeviceManager().connectionState.value,
            busy = modeBusy || retryPending,
            mode = status.recordingMode.takeUnless { unconfirmed },
            vadSeconds = status.vadTimeoutSeconds,
        )
    }

    internal fun renderRecordingMode() {
        val mr20 = activeDeviceType() == DeviceType.MR20
        binding.mr20ModePreview.visibility = if (mr20) View.VISIBLE else View.GONE
        binding.mr20DefaultSettingsRetry.visibility =
            if (mr20 && getBleDeviceManager().pendingDefaultVad() != null) View.VISIBLE else View.GONE
        // The default-settings retry stays disabled while a mode operation is running, as well as
        // during its own run.
        binding.mr20DefaultSettingsRetry.isEnabled = !defaultSettingsBusy && !modeBusy
        // Closes the editor when it belongs to another control session, as well as on leaving
        // MR20, so a dialog opened for an earlier session cannot stay on screen against a newer
        // one.
        if (!mr20 || modeDialogSession != getBleDeviceManager().currentDeviceControlSession()) {
            modePreviewDialog?.dismiss()
        }
        if (!mr20) {
            dismissModePendingSheet()
            return
        }
        val state = modeEntryState()
        binding.mr20ModePreviewValue.text = when (state) {
            is Mr20ModeEntryState.Confirmed -> {
                val modeName = getString(
                    when (state.mode) {
                        Mr20DeviceRecordingMode.SMART -> R.string.mr20_day_mode_smart
                        Mr20DeviceRecordingMode.MANUAL -> R.string.mr20_day_mode_manual
                    },
                )
                if (state.mode == Mr20DeviceRecordingMode.SMART && state.vadTimeoutSeconds != null) {
                    getString(R.string.mr20_mode_value, modeName, state.vadTimeoutSeconds)
                } else {
                    modeName
                }
            }
            Mr20ModeEntryState.Reading -> getString(R.string.mr20_mode_loading)
            Mr20ModeEntryState.Unconfirmed -> getString(R.string.mr20_mode_row_unconfirmed)
            Mr20ModeEntryState.Connecting -> getString(R.string.mr20_mode_row_connecting)
            Mr20ModeEntryState.Disconnected -> getString(R.string.mr20_mode_row_disconnected)
        }
        // Nothing more to do unless a pending sheet is open.
        val pending = modePendingSheet ?: return
        if (state is Mr20ModeEntryState.Confirmed) {
            // Once the value confirms, the pending sheet hands off to the
            // mode editor with the confirmed selection.
            val session = getBleDeviceManager().currentDeviceControlSession()
            showModeEditor(session, state.mode, state.vadTimeoutSeconds)
        } else {
            pending.render(state)
        }
    }

    // Opens the progress sheet unless one is already shown or the mode is
    // already confirmed; renderRecordingMode() swaps it for the editor once
    // the value confirms.
    private fun showModePendingSheet() {
        val state = this.modeEntryState()
        // Skips a second sheet, and skips it entirely when the mode is already confirmed.
        if (modePendingSheet != null || state is Mr20ModeEntryState.Confirmed) {
            return
        }
        modePendingSheet = Mr20RecordingModeSheet.showPending(
            stateful = this,
            state = state,
            onDismissAttempt = { sheet ->
                // Forget the sheet only if it is still the tracked one.
                if (modePendingSheet === sheet) modePendingSheet = null
            },
            onRetry = { current ->
                when (current) {
                    // Only Disconnected and Unconfirmed have a retry action; the other states are
                    // already in progress or done.
                    Mr20ModeEntryState.Disconnected -> requestReconnect()
                    Mr20ModeEntryState.Unconfirmed -> loadRecordingMode(true)
                    Mr20ModeEntryState.Connecting,
                    Mr20ModeEntryState.Reading,
                    is Mr20ModeEntryState.Confirmed,
                    -> Unit
                }
            },
        )
    }

    private fun dismissModePendingSheet() {
        // Clears the field before dismissing, so the dismiss callback's identity check finds no
        // match and does nothing.
        modePendingSheet?.let {
            modePendingSheet = null
            it.dismiss()
        }
    }

    private fun showModeEditor(
        session: DeviceSession?,
        mode: Mr20DeviceRecordingMode,
        vadSeconds: Int?,
    ) {
        // The pending sheet is closed even when no session exists, so it never lingers after
        // confirmation.
        dismissModePendingSheet()
        if (session == null) return
        modePreviewDialog?.dismiss()
        // Records the session the editor was opened for; renderRecordingMode() compares it against
        // the current one.
        modeDialogSession = session
        modePreviewDialog = Mr20RecordingModeSheet.show(
            stateful = this,
            mode = when (mode) {
                Mr20DeviceRecordingMode.SMART -> Mr20RecordingMode.SMART
                Mr20DeviceRecordingMode.MANUAL -> Mr20RecordingMode.MANUAL
            },
            readApplied = true,
            vadTimeoutSecondsApplied = vadSeconds,
            editable = getBleDeviceManager().canChangeMr20RecordingMode(),
        ) { selected ->
            if (session == getBleDeviceManager().currentDeviceControlSession()) {
                loadRecordingMode(
                    openSheet = false,
                    target = if (selected == Mr20RecordingMode.SMART) {
                        Mr20DeviceRecordingMode.SMART
                    } else {
                        Mr20DeviceRecordingMode.MANUAL
                    },
                )
            } else {
                modePreviewDialog?.dismiss()
            }
        }
    }

}
