package com.bravavio.aiows.android.box.device

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.network.NetworkManager
import com.bravavio.aiows.android.common.view.LoadingDialog
import com.bravavio.aiows.android.databinding.ActivityDeviceSettingsBinding

class DeviceSettingsActivity : BaseActivity() {

    private lateinit var binding: ActivityDeviceSettingsBinding
    
    private var unbindConfirmDialog: FigDialog? = null
    private val gate = DeviceReadinessGate(this)
    
    private var loadingDialog: LoadingDialog? = null

    private var pendingUsbFileReadEnable = false
    private var pendingUsbSession: DeviceSession? = null
    private var reconnectPending = false
    private var reconnectFailed = false
    
    // 解绑结果标志
    private var awaitingUnbindResult = false
    private var unbindResultMac: String? = null
    private var unbindResultEpoch: Long = 0L
    private var unbindResultDeviceId: Int = -1
    private var pendingUnbindWasDestructive = false
    
    private fun clearPendingUsbConfirmation() {
        // The timeout is taken out of the field first, so the field is already null before the
        // callback is removed.
        val timeout = usbConfirmationTimeout
        usbConfirmationTimeout = null
        pendingUsbFileReadEnable = false
        pendingUsbSession = null
        // The binding may not be set up yet when this runs early in the lifecycle.
        if (::binding.isInitialized) {
            timeout?.let(binding.root::removeCallbacks)
            binding.btnUsbFileRead.isEnabled = true
        }
    }

    /**
     * 处理重置设备按钮点击
     * 弹出确认对话框，确认后擦盘并解绑设备
     */
    private fun onResetDeviceClick() {
        // Taps are ignored while an earlier unbind or reset is still waiting for its broadcast
        // result, so only one unbind runs at a time.
        if (awaitingUnbindResult ||
            !allows(DeviceSettingsAction.DESTRUCTIVE_RESET)) {
            return
        }
        if (!bleDeviceManager.isConnected()) {
            DeviceResetSheets.showOfflineNotice(
                this,
                onRetry = { requestReconnect() },
                onUnbindAnyway = { showUnbindDeviceDialog() }
            )
            return
        }

        val session = bleDeviceManager.currentDeviceControlSession()
        if (session == null) {
            showErrorMessage(getString(R.string.device_reset_unbind_unavailable))
            return
        }
        val recordingManager = RecordingManager.getInstance(this)
        // The session is only usable while it is still the same device and account and no recording is active.
        fun readableSession(): DeviceSession? {
            val current = bleDeviceManager.currentDeviceControlSession()
            return current.takeIf {
                // The session is re-read on each call and compared with the one captured when the
                // sheet opened. If the device, its type, the account epoch or the details entry
                // has changed, or any recording phase is active, the callbacks get null and
                // nothing is counted or wiped.
                current != null &&
                    detailsEntryCurrent() &&
                    current.ref.type == session.ref.type &&
                    current.ref.normalizedMac == session.ref.normalizedMac &&
                    current.accountEpoch == session.accountEpoch &&
                    !recordingManager.isRecording.value &&
                    !recordingManager.isPaused.value &&
                    !recordingManager.isStopping.value &&
                    !recordingManager.stopRecordingCheckPending.value &&
                    !recordingManager.recordingAuthorityPending.value
            }
        }
        DeviceResetSheets.showResetConfirm(
            this,
            titleRes = if (session.ref.type == DeviceType.MR20) {
                R.string.mr20_reset_unbind_title
            } else {
                R.string.dd_reset_sheet_title
            },
            resetCryptoHeld = {
                val current = readableSession() ?: return@showResetConfirm null
                FileSyncCoordinator.getInstance(this).countFilesPendingResetSync(current)
            },
            resetCryptoReserve = {
                val current = readableSession() ?: return@showResetConfirm null
                val scope = DeviceResetCountScope(
                    current,
                    recordingManager.deviceFileRevision
                )
                scope
            },
            onUnbindOnly = ::showUnbindDeviceDialog,
            onBothConfirmed = {
                val current = readableSession() ?: run {
                    showErrorMessage(getString(R.string.device_reset_unbind_unavailable))
                    return@showResetConfirm
                }
                showUnbindLoadingDialog(getString(R.string.wiping_unbind_device))
                wipeAndUnbindDevice(current)
            }
        )
    }

    // Asks the BLE manager to reconnect the paired device and reflects the outcome on the page.
    private fun requestReconnect() {
        if (!detailsEntryCurrent()) return
        when (bleDeviceManager.requestReconnectPairedDevice(closeHandleOnFinish = true)) {
            ReconnectRequestResult.STARTED,
            ReconnectRequestResult.ALREADY_ACTIVE -> {
                // STARTED and ALREADY_ACTIVE are treated the same way, since in both cases a
                // reconnect is in progress.
                reconnectPending = true
                reconnectFailed = false
                showSuccessMessage(getString(R.string.dd_reconnecting))
            }
            ReconnectRequestResult.BLUETOOTH_OFF -> {
                reconnectPending = false
                // reconnectFailed is left unchanged here. Enabling Bluetooth retries the request
                // through the callback.
                gate.promptBluetooth(onEnabled = { requestReconnect() })
            }
            ReconnectRequestResult.PERMISSION_MISSING -> {
                reconnectPending = false
                reconnectFailed = true
                gate.require(retry = { requestReconnect() })
            }
            ReconnectRequestResult.NO_PAIRED_DEVICE -> {
                reconnectPending = false
                reconnectFailed = true
                showErrorMessage(getString(R.string.device_not_paired))
            }
        }
        // reconnectFailed / reconnectPending are plain fields, so redraw the panels here.
        renderAll()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keep the pending unbind state across a recreate.
        outState.putBoolean("awaiting_unbind", awaitingUnbindResult)
        outState.putBoolean("destructive_unbind", pendingUnbindWasDestructive)
        outState.putString("unbind_mac", unbindResultMac)
        outState.putLong("unbind_epoch", unbindResultEpoch)
        outState.putInt("unbind_device_id", unbindResultDeviceId)
        super.onSaveInstanceState(outState)
    }

    private var usbConfirmationTimeout: Runnable? = null
    /**
     * 擦盘并解绑设备
     */
    private fun wipeAndUnbindDevice(expectedSession: DeviceSession) {
        if (!checkUnbindNetwork()) { dismissLoadingDialog(); return }
        if (!allows(DeviceSettingsAction.DESTRUCTIVE_RESET)) {
            dismissLoadingDialog()
            showErrorMessage(getString(R.string.device_reset_unbind_unavailable))
            return
        }
        try {
            // capture 本次解绑 scope，失败则中止。
            if (!captureUnbindResultScope(expectedSession.ref.normalizedMac, expectedSession.accountEpoch)) { dismissLoadingDialog(); return }
            // This is set before the manager call so that a result broadcast arriving right away
            // sees the destructive flag and the awaiting flag together.
            pendingUnbindWasDestructive = true
            awaitingUnbindResult = true

            Log.w("DeviceSettingsActivity", "\u5f00\u59cb\u91cd\u7f6e\u8bbe\u5907\uff08\u64e6\u76d8 + \u89e3\u7ed1\uff09")

            // 调用 BleDeviceManager 执行擦盘和解绑
            val accepted = bleDeviceManager.wipeAndUnbindDevice(expectedSession)

            // When the manager rejects the request, no result broadcast will follow. The awaiting
            // flag is cleared here so that reset and unbind can be used again.
            if (!accepted) {
                awaitingUnbindResult = false
                dismissLoadingDialog()
                showErrorMessage(
                    getString(
                        R.string.device_unbind_failed,
                        getString(R.string.device_reset_unbind_unavailable)
                    )
                )
                return
            }

        } catch (e: Exception) {
            // An exception is handled the same way as a rejection. The awaiting flag is cleared so
            // the page does not stay locked.
            awaitingUnbindResult = false
            Log.e("DeviceSettingsActivity", "\u91cd\u7f6e\u8bbe\u5907\u5931\u8d25", e)
            dismissLoadingDialog()
            showErrorMessage(getString(R.string.device_unbind_failed, e.message ?: "Unknown error"))
        }
    }
    
    /**
     * 显示解绑确认对话框
     */
    private fun showUnbindDeviceDialog() {
        if (!checkUnbindNetwork()) return
        if (!allows(DeviceSettingsAction.NORMAL_UNBIND)) return
        // 协议解绑需要蓝牙连接；断开时改走账号成员移除。
        if (!bleDeviceManager.isConnected()) {
            if (allows(DeviceSettingsAction.ACCOUNT_REMOVAL)) {
                DeviceAccountRemovalActivity.start(this)
            } else {
                showErrorMessage(getString(R.string.device_unbind_requires_connection))
            }
            return
        }
        // This check and the next one stop a second confirm dialog from opening while an unbind is
        // in flight or a dialog is already showing.
        if (awaitingUnbindResult) return
        if (unbindConfirmDialog?.isShowing == true) return
        unbindConfirmDialog = FigDialog.Builder(this)
            .setTitle(getString(R.string.unbind_device_dialog_title))
            .setMessage(
                getString(R.string.unbind_device_dialog_message) +
                    "\n\n" +
                    getString(R.string.device_membership_unbind_notice)
            )
            .setPrimaryAction(
                getString(R.string.confirm),
                FigDialog.ActionTone.DESTRUCTIVE,
                onClick = {
                    if (!checkUnbindNetwork()) return@setPrimaryAction
                    val deviceRef = bleDeviceManager.activeDeviceRef.value ?: return@setPrimaryAction
                    val normalizedMac = deviceRef.normalizedMac ?: return@setPrimaryAction
                    if (!captureUnbindResultScope(normalizedMac, AccountEpochGates.get(this).snapshot().generation)) return@setPrimaryAction
                    showUnbindLoadingDialog(getString(R.string.unbinding_device))
                    try {
                        pendingUnbindWasDestructive = false
                        // A normal unbind clears the destructive flag, so the result handler can
                        // tell it apart from a wipe.
                        awaitingUnbindResult = true
                        bleDeviceManager.unbindDevice()
                    } catch (e: Exception) {
                        awaitingUnbindResult = false
                        Log.e("DeviceSettingsActivity", "\u89e3\u9664\u7ed1\u5b9a\u5931\u8d25", e)
                        dismissLoadingDialog()
                        showErrorMessage(getString(R.string.device_unbind_failed, e.message ?: "Unknown error"))
                    }
                }
            )
            .setSecondaryAction(
                getString(R.string.cancel)
            )
            .setOnDismissListener {
                unbindConfirmDialog = null
            }
            .show()
    }

    // ==================== 解绑广播 scope ====================

    /** 调用者必须已通过 checkUnbindNetwork。capture 失败→提示并返回 false。 */
    private fun captureUnbindResultScope(mac: String, epoch: Long): Boolean {
        val s = DeviceBindingProcessor.getInstance(this).captureUnbindUiScope(mac, epoch)
        if (s == null) {
            showErrorMessage(getString(R.string.device_account_unbind_retry_unavailable))
            return false
        }
        unbindResultMac = s.mac
        unbindResultEpoch = s.epoch
        // toInt() truncates ids that do not fit in an Int.
        unbindResultDeviceId = s.deviceId?.toInt() ?: -1
        return true
    }

    // ==================== 解绑前网络检查 ====================

    /** 解绑前检查网络；不可用时提示并返回 false。 */
    private fun checkUnbindNetwork(): Boolean {
        if (NetworkManager.isApiNetworkAvailable(this)) return true
        showErrorMessage(getString(R.string.device_unbind_network_unavailable))
        return false
    }
    
    /**
     * 注册解绑广播接收器
     */
    private fun registerUnbindReceiver() {
        // These three actions are the unbind outcomes the receiver handles: unbound, failed and
        // pending.
        val filter = IntentFilter().apply {
            addAction("com.bravavio.aiows.android.DEVICE_UNBOUND")
            addAction("com.bravavio.aiows.android.DEVICE_UNBIND_FAILED")
            addAction("com.bravavio.aiows.android.DEVICE_UNBIND_PENDING")
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(unbindReceiver, filter)
    }
    
    /**
     * 注销解绑广播接收器
     */
    private fun unregisterUnbindReceiver() {
        // The receiver may not be registered at this point. A failed unregister is logged and not
        // thrown, so teardown can go on.
        runCatching {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(unbindReceiver)
        }.onFailure {
            Log.w("DeviceSettingsActivity", "\u6ce8\u9500\u89e3\u7ed1\u5e7f\u64ad\u63a5\u6536\u5668\u5931\u8d25", it)
        }
    }

    /**
     * 解绑广播接收器
     */
    private val unbindReceiver = DeviceSettingsUnbindReceiver(this)

    private fun showUnbindLoadingDialog(message: String) {
        // Any open loading dialog is closed first, so only one is shown and none is left without a
        // reference.
        dismissLoadingDialog()
        loadingDialog = LoadingDialog.show(this, message)
    }
    
    /**
     * 隐藏加载对话框
     */
    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }
    
    /**
     * 显示成功消息
     */
    private fun showSuccessMessage(message: String) {
        // No toast is shown once the activity is finishing or destroyed, because late callbacks
        // can still arrive after teardown begins.
        if (isFinishing || isDestroyed) return
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
    
    /**
     * 显示错误消息
     */
    private fun showErrorMessage(message: String) {
        if (isFinishing || isDestroyed) return
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        internal fun forBoundReset(
            context: Context,
            target: BoundDeviceDetailsTarget,
            session: DeviceSession
        ): Intent = Intent(context, DeviceSettingsActivity::class.java)
            .putBoundDetails(target, "device_settings.target")
            .putExtra("device_settings.reset_session", session.transportEpoch)
    }

    override fun onRestart() {
        com.aliyun.emas.apm.performance.ActivityInjector.onActivityPreRestarted(this);
        super.onRestart()
        com.aliyun.emas.apm.performance.ActivityInjector.onActivityPostRestarted(this);
    }
}
