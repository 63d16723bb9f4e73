package com.bravavio.aiows.android.box.device

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.device.prodemo.ProDeviceControlsDialog
import com.bravavio.aiows.android.box.device.prodemo.ProDeviceModeController
import com.bravavio.aiows.android.box.device.prodemo.ProHeadsetDialog
import com.bravavio.aiows.android.box.device.prodemo.currentProHeadsetFeedback
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.box.filesync.DeviceImportPresentationScope
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.box.filesync.ImportTaskRepository
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.databinding.ActivityDeviceSettingsBinding
import com.bravavio.aiows.android.home.mr20.Mr20RecordingModeSheet
import kotlinx.coroutines.Job

/**
 * 设备设置页面
 */
class DeviceSettingsActivity : BaseActivity() {

    companion object {
        private const val ACTION_DEVICE_UNBIND_FAILED = "com.bravavio.aiows.android.DEVICE_UNBIND_FAILED"
        private const val ACTION_DEVICE_UNBIND_PENDING = "com.bravavio.aiows.android.DEVICE_UNBIND_PENDING"
        private const val ACTION_DEVICE_UNBOUND = "com.bravavio.aiows.android.DEVICE_UNBOUND"
        private const val STATE_AWAITING_UNBIND = "awaiting_unbind"
        private const val STATE_DESTRUCTIVE_UNBIND = "destructive_unbind"
        private const val STATE_UNBIND_DEVICE_ID = "unbind_device_id"
        private const val STATE_UNBIND_EPOCH = "unbind_epoch"
        private const val STATE_UNBIND_MAC = "unbind_mac"
        private const val TAG = "DeviceSettingsActivity"
        /**
         * How long a USB file-read enable may go unacknowledged before the pending session is
         * treated as unconfirmed.
         */
        private const val USB_ENABLE_CONFIRM_TIMEOUT_MS = 2500L
        /**
         * Backoff for re-sending a recording mode change: at most three retries, waiting 2, 4 and
         * then 8 seconds, 14 seconds in all.
         */
        private val MODE_RETRY_DELAYS_MS = longArrayOf(2000L, 4000L, 8000L)

        /**
         * Builds the intent for resetting a bound device; the session's transportEpoch is stored
         * so a later connection with a different epoch can be told apart from this one.
         */
        internal fun forBoundReset(
            context: Context,
            target: BoundDeviceDetailsTarget,
            session: DeviceSession
        ): Intent =
            Intent(context, DeviceSettingsActivity::class.java)
                .putBoundDetails(target, "device_settings.target")
                .putExtra("device_settings.reset_session", session.transportEpoch)
    }

    private lateinit var binding: ActivityDeviceSettingsBinding
    internal val bleDeviceManager by lazy { BleDeviceManager.getInstance(this) }
    private val permissionManager = PermissionManager(this)

    /**
     * The gate checks isFinishing and isDestroyed before each start, so no readiness work begins
     * on a closing page; the other dependencies are passed as lambdas and resolved only when used.
     */
    private val gate: DeviceReadinessGate = DeviceReadinessGate(
        caller = this,
        contextProvider = { this },
        canStart = { !isFinishing && !isDestroyed },
        lifecycleScope = { lifecycleScope },
        bleDeviceManager = { bleDeviceManager },
        permissionManager = { permissionManager }
    )

    private val syncManager by lazy { DeviceFileSyncManager.getInstance(this) }
    internal val fileSyncCoordinator by lazy { FileSyncCoordinator.getInstance(this) }
    internal val importTaskRepository by lazy { ImportTaskRepository.getInstance(this) }
    private var entryDetailsTarget: BoundDeviceDetailsTarget? = null
    internal var defaultSettingsBusy: Boolean = false
    private var reviewCount: Int = 0
    private var reviewCountJob: Job? = null
    private var reviewCountGeneration: Long = 0L
    private var loadingDialog: com.bravavio.aiows.android.common.view.LoadingDialog? = null

    private var lastSyncEvent: com.bravavio.aiows.android.common.eventbus.AppEvent.FileSyncProgressEvent? = null

    private var proControlsDialog: ProDeviceControlsDialog? = null
    private var proHeadsetDialog: ProHeadsetDialog? = null
    private var proModeController: ProDeviceModeController? = null

    private var acknowledgedUsbSession: DeviceSession? = null
    private var pendingUsbSession: DeviceSession? = null
    private var pendingUsbFileReadEnable: Boolean = false
    private var usbConfirmationTimeout: Runnable? = null

    private var reconnectPending: Boolean = false
    private var reconnectFailed: Boolean = false

    private var unbindConfirmDialog: FigDialog? = null
    private var pendingUnbindWasDestructive: Boolean = false

    // 解绑结果门控：只认"本页发起"的那次解绑
    private var awaitingUnbindResult: Boolean = false

    /**
     * 本页发起解绑时记录的绑定身份：广播只认同一账号 epoch 与同一绑定。
     */
    private var unbindResultMac: String? = null
    /**
     * The value -1 means no unbind has been started from this page yet.
     */
    private var unbindResultEpoch: Long = -1L
    private var unbindResultDeviceId: Int = -1

    /** 解绑结果广播：仅消费同一账号 epoch、同一绑定的结果 */
    private val unbindReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            // A result broadcast from an earlier account generation is dropped here, before any
            // binding comparison, so a stale unbind never reaches this screen.
            if (AccountEpochGates.get(this@DeviceSettingsActivity).snapshot().generation != unbindResultEpoch) return
            // The -1 defaults recorded when no unbind was started become a null record id, so
            // matching falls back to epoch and MAC alone.
            val scope = AccountUnbindUiScope(
                epoch = unbindResultEpoch,
                deviceMac = unbindResultMac.orEmpty(),
                recordId = unbindResultDeviceId.takeIf { it > 0 }
            )
            // Missing extras map to the same neutral values as the local scope: -1 epoch, empty
            // address, and a null record id for any id of zero or below.
            val incoming = AccountUnbindUiScope(
                epoch = intent.getLongExtra("account_epoch", -1L),
                deviceMac = intent.getStringExtra("device_address").orEmpty(),
                recordId = intent.getIntExtra("device_id", -1).takeIf { it > 0 }
            )
            // Only a result for the same account epoch and binding as the one recorded when this
            // page started the unbind is handled; others are ignored.
            if (!scope.matches(incoming)) return
            when (intent.action) {
                ACTION_DEVICE_UNBOUND -> {
                    // 远端确认成功：先收起加载框
                    dismissLoadingDialog()
                    // A matching success with no unbind pending from this page means the device
                    // went away by other means, so the page closes without a message or
                    // navigation.
                    if (!awaitingUnbindResult) { finish(); return }
                    awaitingUnbindResult = false
                    // The flag is cleared before the lifecycle check so a late duplicate broadcast
                    // cannot show a second success or start navigation twice.
                    if (isFinishing || isDestroyed) return
                    showSuccessMessage(
                        getString(
                            if (pendingUnbindWasDestructive) R.string.device_wipe_unbind_success
                            else R.string.device_unbind_success
                        )
                    )
                    startActivity(DeviceManagementActivity.intentAfterUnbind(this@DeviceSettingsActivity))
                    finish()
                }
                ACTION_DEVICE_UNBIND_FAILED -> {
                    awaitingUnbindResult = false
                    Log.w(TAG, "收到解绑失败广播，提示重试不退出: ${intent.getStringExtra("reason")}")
                    dismissLoadingDialog()
                    // A failed destructive reset on a HERA_CARD_PRO whose reason mentions the
                    // MCU&BLE&RESET step gets a dedicated dialog with the headset stage instead of
                    // the generic retry error; the page stays open either way.
                    if (pendingUnbindWasDestructive &&
                        bleDeviceManager.activeDeviceModel() == DeviceModel.HERA_CARD_PRO &&
                        intent.getStringExtra("reason")?.contains("MCU&BLE&RESET") == true
                    ) {
                        val stage = currentProHeadsetFeedback(bleDeviceManager)?.stage
                        AlertDialog.Builder(this@DeviceSettingsActivity)
                            .setTitle(R.string.dd_reset_device)
                            .setMessage(getString(R.string.pro_reset_unconfirmed, stage?.toString() ?: "—"))
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                        return
                    }
                    // A reason_code of network_unavailable takes priority over the destructive or
                    // plain wording, since retrying is pointless until connectivity returns.
                    val message = if (intent.getStringExtra("reason_code") == "network_unavailable") {
                        getString(R.string.device_unbind_network_unavailable)
                    } else {
                        getString(
                            if (pendingUnbindWasDestructive) R.string.device_wipe_unbind_failed_not_confirmed
                            else R.string.device_unbind_failed_not_confirmed
                        )
                    }
                    showErrorMessage(message)
                }
                ACTION_DEVICE_UNBIND_PENDING -> {
                    // Pending results are honoured only while this page is waiting for them;
                    // otherwise they are ignored and the page stays open.
                    if (awaitingUnbindResult) {
                        awaitingUnbindResult = false
                        dismissLoadingDialog()
                        // binding_changed is checked before blocked, so when both extras are set
                        // the binding-changed notice wins.
                        val message = when {
                            intent.getBooleanExtra("binding_changed", false) ->
                                R.string.device_remove_binding_changed
                            intent.getBooleanExtra("blocked", false) ->
                                R.string.device_account_unbind_incomplete_notice
                            else -> R.string.device_unbind_pending_notice
                        }
                        showErrorMessage(getString(message))
                        // On a pending result the page exits to device management without the
                        // after-unbind intent used on success, because the removal is not yet
                        // confirmed.
                        startActivity(Intent(this@DeviceSettingsActivity, DeviceManagementActivity::class.java))
                        finish()
                    }
                }
            }
        }
    }

    private var modePendingSheet: Mr20RecordingModeSheet.Pending? = null
    private var modeDialogSession: DeviceSession? = null
    private var modeJob: Job? = null
    private var modeRetryAttempt: Int = 0
    private var modeBusy: Boolean = false
    private var modeRetryJob: Job? = null
    private var modeSubmitUnconfirmedSession: DeviceSession? = null
    private var modePreviewDialog: Dialog? = null
    private var presentationScope: DeviceImportPresentationScope? = null
}
