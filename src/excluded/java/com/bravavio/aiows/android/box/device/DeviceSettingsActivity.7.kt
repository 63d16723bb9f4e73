package com.bravavio.aiows.android.box.device

import android.content.Context
import android.content.Intent
import androidx.core.view.isVisible
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.device.prodemo.ProDeviceEntry
import com.bravavio.aiows.android.box.device.prodemo.ProDeviceModeController
import com.bravavio.aiows.android.box.device.prodemo.bindProHeadsetIndicator
import com.bravavio.aiows.android.box.device.prodemo.currentProHeadsetFeedback
import com.bravavio.aiows.android.databinding.ActivityDeviceSettingsBinding

internal class DeviceSettingsActivity : BaseActivity() {
    companion object {
        /**
         * Builds the settings intent for a bound device reset, storing the target under
         * "device_settings.target" and the session's transport epoch as an extra.
         */
        internal fun forBoundReset(context: Context, target: BoundDeviceDetailsTarget, session: DeviceSession): Intent {
            return putBoundDetails(
                Intent(context, DeviceSettingsActivity::class.java),
                target,
                "device_settings.target",
            )
                .putExtra(EXTRA_RESET_SESSION, session.transportEpoch)
        }
    }

    private lateinit var binding: ActivityDeviceSettingsBinding
    private var proModeController: ProDeviceModeController? = null
    /**
     * Divider visibility depends on which later rows are shown, so each divider appears only when
     * both its neighbours are visible.
     */
    private fun renderFeatureVisibility(features: DeviceSettingsFeatures) {
        proModeController?.renderVisibility()
        binding.featureSectionTitle.isVisible = features.hasFeatureEntries
        binding.featureCard.isVisible = features.hasFeatureEntries
        // The firmware row appears for either update or information; only update makes it
        // clickable, focusable and shows the chevron.
        val showFirmware = features.firmwareUpdate || features.firmwareInformation
        // Retention visibility follows the device type, not features.recordingRetention, yet the
        // retention button itself is always hidden below.
        val showRetention = activeDeviceType() == DeviceType.MR20

        val showFeature = features.recordingRetention || showRetention || showFirmware ||
            features.usbFileAccess ||
            features.deviceGuide
        renderFileEntryAvailability(features)
        binding.btnCellularUpload.isVisible = features.cellularUpload
        // The Pro entries appear only when ProDeviceEntry can resolve a target from the BLE
        // manager.
        val proEntry = ProDeviceEntry.targetFor(bleDeviceManager) != null
        binding.btnProVoice.isVisible = proEntry
        binding.btnProManus.isVisible = proEntry
        binding.btnProHeadset.isVisible = proEntry
        renderProHeadsetStatus()
        binding.btnProControls.isVisible = proEntry
        binding.dividerFeatureAfterCellular.isVisible = features.cellularUpload && showFeature
        binding.btnRecordingRetention.isVisible = false
        binding.dividerFeatureAfterRetention.isVisible = false
        binding.dividerFeatureAfterMode.isVisible =
            showRetention && (showFirmware || features.usbFileAccess || features.deviceGuide)
        binding.btnFirmwareUpdate.isVisible = showFirmware
        binding.btnFirmwareUpdate.isClickable = features.firmwareUpdate
        binding.btnFirmwareUpdate.isFocusable = features.firmwareUpdate
        binding.ivFirmwareEntryChevron.isVisible = features.firmwareUpdate
        binding.tvFirmwareEntryTitle.setText(
            if (features.firmwareUpdate) {
                R.string.firmware_update_entry_title
            } else {
                R.string.mr20_firmware_information_title
            }
        )
        // Firmware information needs a multi-line description; the update entry stays single-line.
        binding.tvFirmwareUpdateDesc.isSingleLine = !features.firmwareInformation
        binding.dividerFeatureAfterFirmware.isVisible =
            showFirmware && (features.usbFileAccess || features.deviceGuide)
        binding.btnUsbFileRead.isVisible = features.usbFileAccess
        binding.dividerFeatureAfterUsb.isVisible =
            features.usbFileAccess && features.deviceGuide
        binding.btnDeviceGuide.isVisible = features.deviceGuide
        binding.dangerCard.isVisible = features.hasDangerEntries
        binding.btnResetDevice.isVisible = features.destructiveReset
        binding.tvResetDeviceTitle.setText(R.string.dd_reset_device)
        // Unbind and its divider are always hidden here; only reset is offered in the danger card.
        binding.btnUnbindDevice.isVisible = false
        binding.tvUnbindDeviceTitle.setText(R.string.device_debug_unlink_title)
        binding.dividerUnbindDevice.isVisible = false
    }

    fun renderProHeadsetStatus() {
        val feedback = currentProHeadsetFeedback(bleDeviceManager)
        binding.proHeadsetStatus.text =
            bindProHeadsetIndicator(binding.detailsProHeadsetIcon, bleDeviceManager, feedback)
        // The volume entry is offered only while the headset stage is 5 or 6.
        binding.btnProHeadsetVolume.isVisible =
            ProDeviceEntry.targetFor(bleDeviceManager) != null &&
                feedback != null &&
                feedback.stage in 5 until 7
    }
    fun renderAutomaticImport() {
        val scope = currentPresentationScope()
        val reference = scope?.let {
            DeviceRef(it.normalizedMac, it.deviceType)
        }
        binding.automaticImportRow.isEnabled = reference != null
        binding.tvAutomaticImportTitle.setText(R.string.recording_import_settings)
        // With no presentation scope the row is disabled and shows a dash instead of a summary.
        binding.tvAutomaticImportState.text = if (scope == null || reference == null) {
            "—"
        } else {
            getString(
                R.string.recording_import_summary,
                getString(
                    when {
                        // A stored "on" wins; an explicit choice without a stored "on" shows as
                        // pending, and any other state, including null, shows as off.
                        DeviceAutoImportStore.read(reference, scope.accountEpoch) == true ->
                            R.string.device_auto_import_state_on
                        DeviceAutoImportStore.explicitChoice(
                            reference,
                            scope.accountEpoch
                        ) == true ->
                            R.string.recording_import_automatic_pending
                        else -> R.string.device_auto_import_state_off
                    }
                ),
                getString(
                    if (DeviceAutoImportStore.readLocalOnly(reference, scope.accountEpoch) == true) {
                        R.string.device_import_local_only
                    } else {
                        R.string.device_import_upload_transcribe
                    }
                ),
                getString(
                    if (DeviceRecordingRetentionStore.readConfirmed(reference, scope.accountEpoch)
                            .deleteAfterSync
                    ) {
                        R.string.recording_import_delete
                    } else {
                        R.string.device_retention_value_keep
                    }
                )
            )
        }
        binding.automaticImportRow.setOnClickListener {
            // The click re-checks liveness and that the presentation scope still equals the one
            // captured at render time, so a stale row never opens retention settings for a
            // different device or account epoch.
            if (!isFinishing && !isDestroyed && detailsEntryCurrent() &&
                scope != null &&
                currentPresentationScope() == scope
            ) {
                val target = currentDetailsTarget()
                // Without a bound details target the intent is built from the captured reference;
                // reference is non-null whenever scope is, because it is derived from scope.
                val intent = if (target == null) {
                    DeviceRecordingRetentionActivity.createIntent(
                        this,
                        requireNotNull(reference),
                        scope.accountEpoch
                    )
                } else {
                    DeviceRecordingRetentionActivity.forBoundDevice(this, target)
                }
                startActivity(intent)
            }
        }
    }

}

/**
 * Intent extra key for the reset session; it carries the session's transportEpoch, not the session
 * object.
 */
private const val EXTRA_RESET_SESSION = "device_settings.reset_session"
