package com.bravavio.aiows.android.box.device

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.util.Log
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.device.cellular.CellularUploadActivity
import com.bravavio.aiows.android.box.device.cellular.CellularUploadEntry
import com.bravavio.aiows.android.box.device.prodemo.ProDeviceControlsDialog
import com.bravavio.aiows.android.box.device.prodemo.ProDeviceEntry
import com.bravavio.aiows.android.box.device.prodemo.ProDeviceModeController
import com.bravavio.aiows.android.box.device.prodemo.ProHeadsetDialog
import com.bravavio.aiows.android.box.device.prodemo.ProVoiceActivity
import com.bravavio.aiows.android.box.device.prodemo.currentProHeadsetFeedback
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.box.ota.FirmwareReleaseContext
import com.bravavio.aiows.android.box.ota.FirmwareUpdateChecker
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.view.LoadingDialog
import com.bravavio.aiows.android.databinding.ActivityDeviceSettingsBinding
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DeviceSettingsActivity : BaseActivity() {

    companion object {
        internal fun forBoundReset(
            context: Context,
            target: BoundDeviceDetailsTarget,
            session: DeviceSession
        ): Intent =
            putBoundDetails(Intent(context, DeviceSettingsActivity::class.java), target, "device_settings.target")
                .putExtra("device_settings.reset_session", session.transportEpoch)
    }

    private lateinit var binding: ActivityDeviceSettingsBinding
    private val gate = DeviceReadinessGate(this, this)
    private var unbindConfirmDialog: FigDialog? = null
    private var proControlsDialog: ProDeviceControlsDialog? = null
    private var proHeadsetDialog: ProHeadsetDialog? = null
    private var loadingDialog: LoadingDialog? = null
    private var modePreviewDialog: Dialog? = null
    private var modeRetryJob: kotlinx.coroutines.Job? = null
    private var modeJob: kotlinx.coroutines.Job? = null
    private var proModeController: ProDeviceModeController? = null

    private var pendingUsbFileReadEnable = false
    private var pendingUnbindWasDestructive: Boolean = false
    private var reconnectPending = false
    private var reconnectFailed = false
    private var awaitingUnbindResult = false
    private var pendingUsbSession: DeviceSession? = null
    private var acknowledgedUsbSession: DeviceSession? = null
    private var lastSyncEvent: AppEvent.FileSyncProgressEvent? = null
    
    private var reviewCountJob: kotlinx.coroutines.Job? = null

    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this)
        proHeadsetDialog?.dismiss()
        proHeadsetDialog = null
        proControlsDialog?.dismiss()
        proControlsDialog = null
        modePreviewDialog?.dismiss()
        unbindConfirmDialog?.dismiss()
        unbindConfirmDialog = null
        // Dialogs are dismissed before super.onDestroy() so none outlives the window; the gate,
        // receiver and pending USB state are released afterwards.
        dismissModePendingSheet()
        super.onDestroy()
        gate.dismiss()
        unregisterUnbindReceiver()
        dismissLoadingDialog()
        reviewCountJob?.cancel()
        // A pending USB confirmation must not survive this screen, or a late reply could be taken
        // for a new request.
        clearPendingUsbConfirmation()
        ActivityInjector.onActivityPostDestroyed(this)
    }

    override fun onPause() {
        ActivityInjector.onActivityPrePaused(this)
        super.onPause()
        proHeadsetDialog?.dismiss()
        proHeadsetDialog = null
        proControlsDialog?.dismiss()
        proControlsDialog = null
        proModeController?.dismiss()
        // Mode work is cancelled when the screen leaves the foreground, and onResume starts it
        // again through refreshRecordingMode.
        modeJob?.cancel(); modeRetryJob?.cancel()
        modePreviewDialog?.dismiss()
        dismissModePendingSheet()
        dismissLoadingDialog()
        ActivityInjector.onActivityPostPaused(this)
    }

    override fun onResume() {
        ActivityInjector.onActivityPreResumed(this)
        super.onResume()
        // An unbind started before the pause is still running, and onPause dismissed its loading
        // dialog; reopen it with the wording that matches a wiping or a plain unbind.
        if (awaitingUnbindResult && loadingDialog == null) {
            showUnbindLoadingDialog(getString(
                if (pendingUnbindWasDestructive) R.string.wiping_unbind_device else R.string.unbinding_device
            ))
        }
        renderAll()
        refreshRecordingMode()
        // 仅已连接时顺带检查固件更新。
        if (getBleDeviceManager().isConnected() &&
            (activeSettingsFeatures().firmwareUpdate)
        ) {
            // With no release context nothing is checked; otherwise both the wifi and mcu
            // components are checked against their current versions.
            FirmwareReleaseContext.current(getBleDeviceManager())?.let { releaseContext ->
                listOf("wifi", "mcu")
                    .forEach { component ->
                        FirmwareUpdateChecker.maybeCheck(
                            component,
                            releaseContext.version(component),
                            true
                        )
                    }
            }
        }
        queryDeviceStorageInfo()
        queryFirmwareInformation()
        refreshReviewCount()
        ActivityInjector.onActivityPostResumed(this)
    }

    override fun onStart() {
        ActivityInjector.onActivityPreStarted(this)
        super.onStart()
        EventBusUtils.register(this)
        ActivityInjector.onActivityPostStarted(this)
    }

    override fun onStop() {
        ActivityInjector.onActivityPreStopped(this)
        super.onStop()
        EventBusUtils.unregister(this)
        // Events stop arriving once unregistered, so a pending USB confirmation could never
        // resolve; it is cleared here and a new request has to be made after returning.
        clearPendingUsbConfirmation()
        ActivityInjector.onActivityPostStopped(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBluetoothStateChanged(event: AppEvent.BluetoothStateChangedEvent) {
        // Events arriving after the details entry has changed are ignored.
        if (!detailsEntryCurrent()) return
        // 蓝牙关闭时无进行中的重连
        if (!event.enabled) {
            // With Bluetooth off no reconnect can be pending or have failed, so both flags are
            // reset before the identity card is redrawn.
            reconnectPending = false
            reconnectFailed = false
        }
        // 蓝牙状态变化时更新相关UI
        renderIdentityCard(DeviceUiProfileRegistry.profileFor(activeDeviceType()))
    }

    /**
     * 固件更新检测到新版本时的事件处理。
     * 在设备设置界面重新渲染以更新固件更新入口的可用状态。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFirmwareUpdateAvailable(event: AppEvent.FirmwareUpdateAvailableEvent) {
        if (!allows(DeviceSettingsAction.FIRMWARE_UPDATE)) return
        renderFirmwareEntry()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceSpaceEvent(event: AppEvent.DeviceSpaceEvent) {
        if (!allows(DeviceSettingsAction.FILE_MANAGEMENT)) return
        // MR20 is excluded here, so space events never redraw its files row.
        if (activeDeviceType() == DeviceType.MR20) return
        renderFilesRow(DeviceFileSyncManager.DeviceSpace(event.freeMb, event.totalMb))
    }

    /**
     * Sticky, so the latest progress is delivered again when this screen registers in onStart.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onFileSyncProgress(event: AppEvent.FileSyncProgressEvent) {
        if (!allows(DeviceSettingsAction.FILE_MANAGEMENT)) return
        val eventIdentity = event.identity ?: return
        val activeIdentity = importTaskRepository.getActiveIdentity().value
        val scope = currentPresentationScope()
        // Sticky progress events can outlive the import attempt that produced them, so only events
        // matching both the current presentation scope and the active import identity update the
        // files row.
        if (scope == null || !scope.matchesAttempt(eventIdentity, activeIdentity)) {
            Log.w("DeviceSettingsActivity", "丢弃不属于当前尝试的设备页进度事件: ${eventIdentity.toLogString()}")
            return
        }
        // Kept so the files row can be redrawn later from the last accepted progress, not only
        // from this event.
        lastSyncEvent = event
        renderFilesRow(activeDeviceSpace())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUsbFileReadStateEvent(event: AppEvent.UsbFileReadStateEvent) {
        if (!allows(DeviceSettingsAction.USB_FILE_ACCESS) || !pendingUsbFileReadEnable) return
        val pendingSession = pendingUsbSession ?: return
        // If the control session changed since the request was sent, the reply belongs to an older
        // connection, so the pending confirmation is dropped without touching the USB state.
        if (getBleDeviceManager().currentDeviceControlSession() != pendingSession) {
            clearPendingUsbConfirmation(); return
        }
        // MR20 的事件须带相同会话；其他型号的事件不带会话
        if ((pendingSession.ref.type != DeviceType.MR20 || event.session == pendingSession) &&
            (pendingSession.ref.type == DeviceType.MR20 || event.session == null)) {

            clearPendingUsbConfirmation()
            // Acknowledgement is tied to the session that asked; a disabled reply clears it so the
            // USB row is not shown as enabled for this connection.
            acknowledgedUsbSession = if (event.enabled) pendingSession else null
            renderUsbState()
            if (event.enabled) {
                val message = if (pendingSession.ref.type == DeviceType.MR20) {
                    getString(R.string.mr20_usb_file_read_enabled_success)
                } else {
                    getString(R.string.usb_file_read_enabled_success)
                }
                showSuccessMessage(message)
            } else {
                val message = getString(R.string.usb_file_read_set_failed)
                showErrorMessage(message)
            }
        }
    }

    private fun initViews() {
        binding.backBtn.setOnClickListener { finish() }

        binding.btnRecordingRetention.setOnClickListener {
            if (!allows(DeviceSettingsAction.RECORDING_RETENTION)) return@setOnClickListener
            startActivity(Intent(this, DeviceRecordingRetentionActivity::class.java))
        }

        binding.btnDeviceFileManager.setOnClickListener {
            val proDemo = getBleDeviceManager().activeDeviceModel() == DeviceModel.HERA_CARD_PRO
            // The HERA_CARD_PRO model is gated by the FILE_MANAGEMENT action; other models are
            // gated by the fileManagement feature flag.
            if (!if (proDemo) allows(DeviceSettingsAction.FILE_MANAGEMENT) else activeSettingsFeatures().fileManagement) return@setOnClickListener
            // The HERA_CARD_PRO model opens the file manager without a target; other models need a
            // current file entry target and do nothing without one.
            val target = if (proDemo) null else (currentFileEntryTarget() ?: return@setOnClickListener)
            if (otaInProgress()) { showErrorMessage(getString(R.string.wifi_ota_in_progress)); return@setOnClickListener }
            startActivity(if (target == null) Intent(this, DeviceFileManagerActivity::class.java) else DeviceFileManagerActivity.forCurrentDevice(this, target))
        }

        binding.btnCellularUpload.setOnClickListener {
            if (!allows(DeviceSettingsAction.CELLULAR_UPLOAD)) return@setOnClickListener
            CellularUploadEntry.targetFor(getBleDeviceManager())?.let { target ->
                startActivity(CellularUploadActivity.createIntent(this, target))
            }
        }

        binding.btnProControls.setOnClickListener {
            val target = ProDeviceEntry.targetFor(getBleDeviceManager()) ?: return@setOnClickListener
            proControlsDialog?.dismiss()
            proControlsDialog = ProDeviceControlsDialog(this, target).apply { show() }
        }
        binding.btnProHeadset.setOnClickListener {
            val target = ProDeviceEntry.targetFor(getBleDeviceManager()) ?: return@setOnClickListener
            // A headset dialog that is already showing is kept rather than replaced, unlike the
            // controls dialog, which is always recreated.
            if (proHeadsetDialog?.isShowing == true) return@setOnClickListener
            proHeadsetDialog = ProHeadsetDialog(this, target).apply { show() }
        }
        binding.btnProHeadsetVolume.setOnClickListener {
            val target = ProDeviceEntry.targetFor(getBleDeviceManager()) ?: return@setOnClickListener
            // The volume controls open only while the headset feedback stage is 5 or 6; at any
            // other stage, or with no feedback, the tap does nothing.
            if (currentProHeadsetFeedback(getBleDeviceManager())?.stage in 5..6) {
                proControlsDialog?.dismiss()
                proControlsDialog = ProDeviceControlsDialog(this, target, initialVolumeMode = true).apply { show() }
            }
        }
        binding.btnProManus.setOnClickListener {
            val target = ProDeviceEntry.targetFor(getBleDeviceManager()) ?: return@setOnClickListener
            startActivity(ProVoiceActivity.createIntent(this, target, autoStartManus = true))
        }
        binding.btnProVoice.setOnClickListener {
            val target = ProDeviceEntry.targetFor(getBleDeviceManager()) ?: return@setOnClickListener
            startActivity(ProVoiceActivity.createIntent(this, target))
        }

        binding.btnFirmwareUpdate.setOnClickListener {
            if (!allows(DeviceSettingsAction.FIRMWARE_UPDATE)) return@setOnClickListener
            FirmwareUpgradeActivity.start(this)
        }

        binding.btnDeviceGuide.setOnClickListener {
            if (!allows(DeviceSettingsAction.DEVICE_GUIDE)) return@setOnClickListener
            when (DeviceUiProfileRegistry.profileFor(activeDeviceType()).guideDestination) {
                DeviceGuideDestination.HERA_CLIP -> DeviceGuideActivity.start(this, DeviceType.HERA_CLIP)
                DeviceGuideDestination.MR20 -> DeviceGuideActivity.start(this, DeviceType.MR20)
                DeviceGuideDestination.NONE -> Unit
            }
        }

        binding.btnUsbFileRead.setOnClickListener {
            if (!allows(DeviceSettingsAction.USB_FILE_ACCESS)) return@setOnClickListener
            // The readiness gate runs this block only once the device is ready; the busy check
            // sits inside it so it sees the state at that moment, not at tap time.
            gate.require {
                if (otaInProgress() || getSyncManager().isDeviceStorageControlBusy()) { showErrorMessage(getString(R.string.usb_file_read_busy)); return@require }
                showUsbFileReadEnableDialog()
            }
        }

        binding.btnResetDevice.setOnClickListener {
            if (!allows(DeviceSettingsAction.DESTRUCTIVE_RESET)) return@setOnClickListener
            // Reset and unbind are refused while an OTA update runs, and only an error message is
            // shown.
            if (otaInProgress()) { showErrorMessage(getString(R.string.wifi_ota_in_progress)); return@setOnClickListener }
            onResetDeviceClick()
        }

        binding.btnUnbindDevice.setOnClickListener {
            if (!allows(DeviceSettingsAction.NORMAL_UNBIND)) return@setOnClickListener
            if (otaInProgress()) { showErrorMessage(getString(R.string.wifi_ota_in_progress)); return@setOnClickListener }
            showUnbindDeviceDialog()
        }
    }

}
