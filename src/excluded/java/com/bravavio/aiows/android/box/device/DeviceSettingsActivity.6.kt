package com.bravavio.aiows.android.box.device

import android.app.Dialog
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.filesync.DeviceImportPresentationScope
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.databinding.ActivityDeviceSettingsBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DeviceSettingsActivity : BaseActivity() {
    private lateinit var binding: ActivityDeviceSettingsBinding
    private var lastSyncEvent: AppEvent.FileSyncProgressEvent? = null
    private var modeBusy = false
    private var modeJob: Job? = null
    private var modeRetryJob: Job? = null
    private var modeRetryAttempt = 0
    private var modePreviewDialog: Dialog? = null
    private var modeSubmitUnconfirmedSession: DeviceSession? = null
    private var pendingUsbFileReadEnable = false
    private var pendingUsbSession: DeviceSession? = null
    private var presentationScope: DeviceImportPresentationScope? = null
    private var reviewCount = 0

    private fun loadRecordingMode(openSheet: Boolean = false, target: Mr20DeviceRecordingMode? = null) {
        if (activeDeviceType() != DeviceType.MR20 || modeBusy) return
        if (target != null && !bleDeviceManager.canChangeMr20RecordingMode()) {
            modePreviewDialog?.dismiss()
            showErrorMessage(getString(R.string.mr20_mode_recording_busy))
            return
        }
        if (bleDeviceManager.connectionState.value != ConnectionState.CONNECTED) {
            if (target != null) modePreviewDialog?.dismiss()
            if (openSheet || target != null) showErrorMessage(getString(R.string.mr20_mode_failed))
            return
        }
        val session = bleDeviceManager.currentDeviceControlSession()
        // The busy flag is set before launching, so a second call made before this one finishes
        // returns early at the guard above.
        modeBusy = true
        renderRecordingMode()
        modeJob = lifecycleScope.launch {
            try {
                val status = bleDeviceManager.configureMr20RecordingMode(target)
                // A reply from a session that ended or changed while the call was in flight is
                // dropped, so it never opens an editor or reports success for a different device;
                // the finally block still clears the busy flag.
                if (session != bleDeviceManager.currentDeviceControlSession()) return@launch
                modeSubmitUnconfirmedSession = null
                if (openSheet) {
                    val recordingMode = requireNotNull(status.recordingMode)
                    showModeEditor(session, recordingMode, status.vadTimeoutSeconds)
                }
                if (target != null) {
                    modePreviewDialog?.dismiss()
                    val recordingMode = requireNotNull(status.recordingMode)
                    showRecordingModeSuccess(this@DeviceSettingsActivity, this@DeviceSettingsActivity, recordingMode)
                }
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                Log.w("DeviceSettingsActivity", "MR20 mode settings failed: ${ex.message}")
                if (target != null) {
                    // A failure other than a busy recorder leaves it unknown whether the device
                    // applied the new mode, so the session is marked as unconfirmed.
                    if (ex.message != "recording_in_progress") modeSubmitUnconfirmedSession = session
                    modePreviewDialog?.dismiss()
                }
                // Only a silent background load retries on failure; a load started by the user
                // shows an error and does not retry.
                if (!openSheet && target == null) {
                    scheduleModeRetry()
                } else {
                    val message = if (ex.message == "recording_in_progress") {
                        R.string.mr20_mode_recording_busy
                    } else {
                        R.string.mr20_mode_failed
                    }
                    showErrorMessage(getString(message))
                }
            } finally {
                modeBusy = false
                renderRecordingMode()
            }
        }
    }

    fun refreshRecordingMode() {
        // A manual refresh cancels a pending retry and restarts the delay sequence at 2000 ms.
        modeRetryJob?.cancel()
        modeRetryAttempt = 0
        loadRecordingMode()
    }

    // Retries a background mode load with growing delays until the delay list runs out.
    private fun scheduleModeRetry() {
        // Attempts 0, 1 and 2 wait 2000, 4000 and 8000 ms; at attempt 3 getOrNull returns null and
        // retrying stops.
        val delayMs = MODE_RETRY_DELAYS_MS.getOrNull(modeRetryAttempt) ?: return
        modeRetryAttempt += 1
        // Any pending retry is cancelled, so at most one delayed reload is waiting.
        modeRetryJob?.cancel()
        modeRetryJob = lifecycleScope.launch {
            delay(delayMs)
            loadRecordingMode()
        }
    }

    fun renderAll() {
        if (!detailsEntryCurrent()) {
            finish(); return
        }
        renderRecordingMode()
        val scopeNow = currentPresentationScope()
        // When the presentation scope changes, the cached sync event and review count belong to
        // the old scope, so they are reset and reloaded.
        if (scopeNow != presentationScope) {
            presentationScope = scopeNow
            lastSyncEvent = null
            reviewCount = 0
            refreshReviewCount()
        }
        // A pending USB confirmation is tied to the session it was requested in, so it is dropped
        // once that session is no longer current.
        if (pendingUsbFileReadEnable && pendingUsbSession != bleDeviceManager.currentDeviceControlSession()) {
            clearPendingUsbConfirmation()
        }
        renderUsbState()
        val deviceType = activeDeviceType()
        val profile = DeviceUiProfileRegistry.profileFor(deviceType)
        val features = settingsFeaturesFor(deviceType)
        renderIdentityCard(profile)
        renderFeatureVisibility(features)
        if (features.fileManagement && fileManagementEntryAvailable()) {
            renderFilesRow(activeDeviceSpace())
        }
        binding.automaticImportRow.visibility = if (features.fileManagement) View.VISIBLE else View.GONE
        // This divider shows only when the automatic import row is visible and at least one
        // feature row follows it.
        binding.dividerFeatureAfterAutomaticImport.visibility = if (
            features.fileManagement &&
            (features.recordingRetention || deviceType == DeviceType.MR20 ||
                features.firmwareUpdate || features.firmwareInformation ||
                features.usbFileAccess || features.deviceGuide)
        ) View.VISIBLE else View.GONE
        renderAutomaticImport()
        if (features.firmwareUpdate || features.firmwareInformation) {
            renderFirmwareEntry()
        }
        binding.tvDeviceGuideDesc.setText(
            if (profile.guideDestination == DeviceGuideDestination.MR20) {
                R.string.mr20_guide_entry_desc
            } else {
                R.string.dd_guide_desc
            }
        )
    }

    companion object {
        private val MODE_RETRY_DELAYS_MS = longArrayOf(2000L, 4000L, 8000L)
    }
}
