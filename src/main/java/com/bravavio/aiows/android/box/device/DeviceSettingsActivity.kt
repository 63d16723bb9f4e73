/*
 * Runs the settings screen for the active bound device: identity and connection card, files and
 * import row, MR20 recording mode, firmware, USB file access, Pro entries, and reset or unbind.
 * The page can be opened for one bound device through a BoundDeviceDetailsTarget. Most renders and
 * every allows() check first confirm that this target still resolves to the active device under an
 * open account generation, and renderAll closes the page when it does not. Updates arrive from
 * loaders started under repeatOnLifecycle(STARTED), from EventBus subscriptions held between
 * onStart and onStop, and from a local broadcast receiver for unbind results, and each ends in
 * renderAll or a narrower render method. Slow work such as mode reads and writes, review counts,
 * USB enable and unbind captures a session, scope or generation first, and its result is dropped
 * if that no longer matches.
 */
package com.bravavio.aiows.android.box.device

import java.util.Locale
import java.time.format.DateTimeFormatter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.device.prodemo.ProDeviceModeController
import com.bravavio.aiows.android.databinding.ActivityDeviceSettingsBinding
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import android.app.Dialog
import android.content.BroadcastReceiver
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.bravavio.aiows.android.box.device.prodemo.ProDeviceControlsDialog
import com.bravavio.aiows.android.box.device.prodemo.ProHeadsetDialog
import com.bravavio.aiows.android.box.device.prodemo.currentProHeadsetFeedback
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.box.filesync.DeviceImportPresentationScope
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.box.filesync.ImportTaskRepository
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.home.mr20.Mr20RecordingModeSheet
import kotlinx.coroutines.Job
import com.bravavio.aiows.android.box.device.cellular.CellularUploadActivity
import com.bravavio.aiows.android.box.device.cellular.CellularUploadEntry
import com.bravavio.aiows.android.box.device.prodemo.ProDeviceEntry
import com.bravavio.aiows.android.box.device.prodemo.ProVoiceActivity
import com.bravavio.aiows.android.box.ota.FirmwareReleaseContext
import com.bravavio.aiows.android.box.ota.FirmwareUpdateChecker
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.view.LoadingDialog
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import android.view.View
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.home.mr20.Mr20RecordingMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import androidx.core.view.isVisible
import com.bravavio.aiows.android.box.device.prodemo.bindProHeadsetIndicator
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import com.bravavio.aiows.android.box.filesync.DeviceLastSyncStore
import com.bravavio.aiows.android.box.filesync.FileSyncStatus
import com.bravavio.aiows.android.box.filesync.HomeSyncProjection
import java.time.Instant
import java.time.ZoneId
import com.bravavio.aiows.android.box.filesync.DeviceFileReviewCountCache
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.IntentFilter
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.common.network.NetworkManager

/**
 * Single-device settings page; all mutable fields below are touched only on the main thread, from
 * lifecycle callbacks, click listeners, MAIN-mode EventBus handlers, the broadcast receiver and
 * lifecycleScope coroutines.
 */
class DeviceSettingsActivity : BaseActivity() {

    /**
     * Actions that first need the device to be ready are passed to gate.require, and Bluetooth
     * prompts go through gate.promptBluetooth; the gate's UI is dismissed in onDestroy.
     */
    private val gate = DeviceReadinessGate(this)
    private lateinit var binding: ActivityDeviceSettingsBinding
    /**
     * Bound device this page was opened for, parsed from the intent; null means the page follows
     * whatever device is active, and detailsEntryCurrent() then always returns true.
     */
    private var entryDetailsTarget: BoundDeviceDetailsTarget? = null
    /**
     * Created and bound in onCreate; renderFeatureVisibility asks it to update its own visibility,
     * and onPause dismisses whatever it shows.
     */
    private var proModeController: ProDeviceModeController? = null
    /**
     * True from the moment an unbind or wipe request is sent until a result broadcast clears it;
     * it blocks a second unbind, brings the loading dialog back in onResume, and decides whether
     * DEVICE_UNBOUND shows success or just closes the page.
     */
    private var awaitingUnbindResult = false
    /**
     * Chooses between the wipe-and-unbind texts and the plain unbind texts for the loading dialog,
     * the success toast and the failure message.
     */
    private var pendingUnbindWasDestructive = false
    /**
     * Set when the default-settings retry starts; renderRecordingMode disables the retry button
     * while it is true, and the click handler will not launch a second retry.
     */
    internal var defaultSettingsBusy = false
    // MAC, account generation and device id captured for the unbind result; restored
    // from the saved state when the activity is recreated.
    private var unbindResultMac: String? = null
    /**
     * Account generation the unbind result must belong to; onReceive ignores every broadcast while
     * the live generation differs from this value.
     */
    private var unbindResultEpoch = 0L
    /**
     * Bound device id for the unbind result, or -1 when unknown; the receiver treats any value of
     * 0 or less as no id.
     */
    private var unbindResultDeviceId = -1

    companion object {
        /**
         * onReceive dispatches on these three actions, so they must stay equal to the literal
         * strings registered in registerUnbindReceiver.
         */
        private const val ACTION_DEVICE_UNBIND_FAILED = "com.bravavio.aiows.android.DEVICE_UNBIND_FAILED"
        private const val ACTION_DEVICE_UNBIND_PENDING = "com.bravavio.aiows.android.DEVICE_UNBIND_PENDING"
        private const val ACTION_DEVICE_UNBOUND = "com.bravavio.aiows.android.DEVICE_UNBOUND"
        /**
         * Bundle keys for the pending unbind state; onSaveInstanceState and onCreate use the same
         * strings as literals, so they must stay in step.
         */
        private const val STATE_AWAITING_UNBIND = "awaiting_unbind"
        private const val STATE_DESTRUCTIVE_UNBIND = "destructive_unbind"
        private const val STATE_UNBIND_DEVICE_ID = "unbind_device_id"
        private const val STATE_UNBIND_EPOCH = "unbind_epoch"
        private const val STATE_UNBIND_MAC = "unbind_mac"
        private const val TAG = "DeviceSettingsActivity"
        /**
         * After the USB enable command is sent, a matching UsbFileReadStateEvent must arrive
         * within 2.5 s, or the pending state is cleared and a failure toast is shown.
         */
        private const val USB_ENABLE_CONFIRM_TIMEOUT_MS = 2500L
        /**
         * Background mode-read retries wait 2 s, then 4 s, then 8 s. After the third failed retry
         * scheduleModeRetry finds no delay left and stops.
         */
        private val MODE_RETRY_DELAYS_MS = longArrayOf(2000L, 4000L, 8000L)

        /**
         * Builds the intent that opens this page for target and starts the reset flow at once. The
         * session's transportEpoch is stored so that onCreate can refuse the launch if the
         * device's control session changed before the activity started.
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

    /**
     * The order matters: the intent is validated before any view is inflated, unbind state is
     * restored before the receiver is registered, and initViews runs before the first renderAll.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityInjector.onActivityPreCreated(this)
        super.onCreate(savedInstanceState)
        entryDetailsTarget = intent.boundDetails("device_settings.target")
        // An intent that carried a target epoch but no longer parses into a target cannot be
        // served, so the page closes before inflating views. The post-create hook still runs, so
        // every pre-create call stays paired.
        if (intent.hasExtra("device_settings.target.epoch") && entryDetailsTarget == null) {
            finish()
            ActivityInjector.onActivityPostCreated(this)
            return
        }
        // A reset launch must still see the same verified control session. If the target no longer
        // verifies, or its transportEpoch differs from the stored one (-1 when the extra is
        // missing), the page closes. For example, stored epoch 7 and current session epoch 8
        // finish the activity.
        if (intent.hasExtra("device_settings.reset_session")) {
            val target = entryDetailsTarget
            val current = target?.let { verifiedDetailsSession(it) }
            if (current?.transportEpoch != intent.getLongExtra(
                    "device_settings.reset_session",
                    -1L
                )
            ) {
                finish()
                ActivityInjector.onActivityPostCreated(this)
                return
            }
        }
        // Restores the pending unbind flags across recreation; on a fresh start both are false.
        awaitingUnbindResult = savedInstanceState?.getBoolean("awaiting_unbind") == true
        pendingUnbindWasDestructive = savedInstanceState?.getBoolean("destructive_unbind") == true
        // On a fresh start there is nothing in the bundle, so the MAC falls back to the active
        // device ref and the epoch to the current account generation.
        unbindResultMac =
            savedInstanceState?.getString("unbind_mac") ?: bleDeviceManager.activeDeviceRef.value?.normalizedMac
        unbindResultEpoch = savedInstanceState?.getLong("unbind_epoch")
            ?: AccountEpochGates.get(this).snapshot().generation
        // The device id comes from the bundle, else from capturing the unbind scope for that MAC
        // and epoch, else -1 when there is no MAC or the capture returns null.
        unbindResultDeviceId = savedInstanceState?.getInt("unbind_device_id")
            ?: unbindResultMac?.let {
                DeviceBindingProcessor.getInstance(this)
                    .captureUnbindUiScope(it, unbindResultEpoch)
            }?.deviceId
            ?: -1

        binding = ActivityDeviceSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The Pro mode controller takes the included proMode layout and binds at once, so it is
        // ready before the first renderAll.
        proModeController = ProDeviceModeController(this, binding.proMode.root)
            .also { it.bind()}
        // Recording notices for MR20 bonding are shown in bondRecordingNotice and observed for the
        // life of this activity.
        observeMr20RecordingNotices(binding.bondRecordingNotice, this, bleDeviceManager)
        // The XML paddings are captured once, so each insets pass adds the bar heights to the
        // original values instead of stacking on earlier passes.
        val toolbarPaddingTop = binding.toolbar.paddingTop
        val scrollPaddingBottom = binding.settingsScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = toolbarPaddingTop + bars.top)
            binding.settingsScroll.updatePadding(bottom = scrollPaddingBottom + bars.bottom)
            insets
        }
        // Taps on the mode row do nothing unless the active device is MR20. A confirmed mode goes
        // through gate.require and then a fresh read with openSheet=true, which opens the editor.
        // An unconfirmed mode shows the progress sheet and retries the read. Reading, connecting
        // and disconnected states only show the sheet.
        binding.mr20ModePreview.setOnClickListener {
            if (activeDeviceType() != DeviceType.MR20) return@setOnClickListener
            when (val mode = modeEntryState()) {
                is Mr20ModeEntryState.Confirmed -> gate.require { loadRecordingMode(true) }
                Mr20ModeEntryState.Unconfirmed -> {
                    showModePendingSheet()
                    loadRecordingMode()
                }

                else -> showModePendingSheet()
            }
        }
        // The retry needs a pending default VAD value. The busy flag is set and the row is
        // re-rendered before the coroutine starts, so the button is disabled before a second tap
        // can arrive.
        binding.mr20DefaultSettingsRetry.setOnClickListener {
            val pending = bleDeviceManager.pendingDefaultVad() ?: return@setOnClickListener
            if (!defaultSettingsBusy) {
                defaultSettingsBusy = true
                renderRecordingMode()
                lifecycleScope.launch { retryDefaultSettings(pending) }
            }
        }
        // Listeners are wired first so the views are fully set up before the first render pass.
        initViews()
        renderAll()
        if (savedInstanceState == null && intent.hasExtra("device_settings.reset_session")) {
            // Only a fresh launch opens the reset flow; a restored instance does not repeat it.
            binding.root.post { if (detailsEntryCurrent()) onResetDeviceClick() }
        }
        // The receiver is registered here and removed only in onDestroy, so unbind results are
        // still handled while the page is stopped in the background.
        registerUnbindReceiver()
        // Each observer and loader runs in its own child coroutine while STARTED. The whole block
        // is cancelled at onStop and relaunched at the next onStart, so collection resumes from
        // the current values.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { observeRuntimeStatus() }
                launch { observeFilesRow() }
                launch { observeProHeadsetFeedback() }
                launch { CurrentDeviceLoader(this@DeviceSettingsActivity).load() }
                launch { BoundDevicesLoader(this@DeviceSettingsActivity).load() }
                launch { BoundDevicesStateLoader(this@DeviceSettingsActivity).load() }
                launch { ActiveDeviceRefLoader(this@DeviceSettingsActivity).load() }
                launch { ControlReadinessLoader(this@DeviceSettingsActivity).load() }
                launch { AutoImportLoader(this@DeviceSettingsActivity).load() }
                launch { ConnectionStateLoader(this@DeviceSettingsActivity).load() }
            }
        }
        ActivityInjector.onActivityPostCreated(this)
    }


    /**
     * Lazy singletons are resolved on first use, after onCreate has a usable context; the activity
     * instance only serves as the context for getInstance.
     */
    internal val bleDeviceManager by lazy { BleDeviceManager.getInstance(this) }

    private val permissionManager = PermissionManager(this)


    /**
     * Serves the HERA_CLIP storage route, the USB file-read command and the storage-busy check
     * that guards USB enable.
     */
    private val syncManager by lazy { DeviceFileSyncManager.getInstance(this) }

    /**
     * Internal so that countReviewFiles can run the review count through it.
     */
    internal val fileSyncCoordinator by lazy { FileSyncCoordinator.getInstance(this) }

    /**
     * Supplies the active import identity and task that onFileSyncProgress and renderFilesRow
     * match against the presentation scope.
     */
    internal val importTaskRepository by lazy { ImportTaskRepository.getInstance(this) }

    /**
     * Number of device files awaiting review for the current presentation scope. It is reset to 0
     * when the scope changes and shown as the badge and the offline pending text only when it is
     * above 0.
     */
    private var reviewCount: Int = 0

    /**
     * The in-flight review count; it is cancelled before each new request and in onDestroy.
     */
    private var reviewCountJob: Job? = null

    /**
     * Raised on every refreshReviewCount call. A finished count is applied only if the generation
     * it captured is still the latest.
     */
    private var reviewCountGeneration: Long = 0L

    /**
     * At most one loading dialog exists; showUnbindLoadingDialog dismisses the old one before
     * showing a new one.
     */
    private var loadingDialog: com.bravavio.aiows.android.common.view.LoadingDialog? = null


    /**
     * Last sticky progress event accepted for the current import attempt. renderAll clears it when
     * the presentation scope changes.
     */
    private var lastSyncEvent: com.bravavio.aiows.android.common.eventbus.AppEvent.FileSyncProgressEvent? = null


    /**
     * Only one controls dialog is kept; both the controls entry and the volume entry dismiss the
     * previous one before showing a new one.
     */
    private var proControlsDialog: ProDeviceControlsDialog? = null

    private var proHeadsetDialog: ProHeadsetDialog? = null


    /**
     * Control session for which the device confirmed USB file read as enabled. renderUsbState
     * clears it when the session changes or the device is no longer CONNECTED.
     */
    private var acknowledgedUsbSession: DeviceSession? = null

    /**
     * Session the pending USB enable was sent on; a confirmation event or timeout counts only
     * while this still equals the current control session.
     */
    private var pendingUsbSession: DeviceSession? = null

    /**
     * True from sending the USB enable command until a confirmation, the timeout or
     * clearPendingUsbConfirmation; while true the USB row is disabled and a second enable is
     * refused.
     */
    private var pendingUsbFileReadEnable: Boolean = false

    /**
     * Timeout posted on the root view; it is kept so clearPendingUsbConfirmation can remove it.
     */
    private var usbConfirmationTimeout: Runnable? = null


    /**
     * Set by requestReconnect. A later DISCONNECTED with Bluetooth on turns it into
     * reconnectFailed, which the identity card shows as the failed state; CONNECTED or Bluetooth
     * off clears both.
     */
    private var reconnectPending: Boolean = false

    private var reconnectFailed: Boolean = false


    /**
     * Kept so showUnbindDeviceDialog does not stack a second confirm dialog and onDestroy can
     * close it; the dismiss listener clears it.
     */
    private var unbindConfirmDialog: FigDialog? = null


    /** 解绑结果广播：仅消费同一账号 epoch、同一绑定的结果 */
    private val unbindReceiver = object : BroadcastReceiver() {
        // Runs on the main thread through LocalBroadcastManager, so it can safely change the
        // unbind flags and dialogs.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            // A broadcast from another account generation is ignored before its payload is even
            // read.
            if (AccountEpochGates.get(this@DeviceSettingsActivity).snapshot().generation != unbindResultEpoch) return
            // The expected scope is built from the values captured when the unbind started, and
            // the incoming scope from the broadcast extras; ids of 0 or less become null on both
            // sides before AccountUnbindUiScope.matches compares them.
            val scope = AccountUnbindUiScope(
                epoch = unbindResultEpoch,
                mac = unbindResultMac.orEmpty(),
                deviceId = unbindResultDeviceId.takeIf { it > 0 }
            )
            val incoming = AccountUnbindUiScope(
                epoch = intent.getLongExtra("account_epoch", -1L),
                mac = intent.getStringExtra("device_address").orEmpty(),
                deviceId = intent.getIntExtra("device_id", -1).takeIf { it > 0 }
            )
            if (!scope.matches(incoming)) return
            when (intent.action) {
                ACTION_DEVICE_UNBOUND -> {
                    // 远端确认成功：先收起加载框
                    dismissLoadingDialog()
                    // Without a pending request from this page, the device was unbound by another
                    // path, so the page closes silently.
                    if (!awaitingUnbindResult) { finish(); return }
                    // The flag is cleared before the finishing check, so a repeated broadcast
                    // takes the silent-close branch instead of showing success twice.
                    awaitingUnbindResult = false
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
                    // The flag is cleared so the user can start another unbind from this page,
                    // which stays open.
                    awaitingUnbindResult = false
                    Log.w(TAG, "收到解绑失败广播，提示重试不退出: ${intent.getStringExtra("reason")}")
                    dismissLoadingDialog()
                    // A wipe on HERA_CARD_PRO whose failure reason contains the MCU&BLE&RESET
                    // marker gets a blocking dialog that shows the current headset stage, or a
                    // dash when no stage is known, instead of the usual toast.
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
                    // A network_unavailable reason code gets the network message; every other
                    // failure gets the not-confirmed text for a wipe or a plain unbind.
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
                    // A pending result is acted on only while this page is waiting.
                    // binding_changed takes priority over blocked, and in every case the user is
                    // moved to the device list and this page closes.
                    if (awaitingUnbindResult) {
                        awaitingUnbindResult = false
                        dismissLoadingDialog()
                        val message = when {
                            intent.getBooleanExtra("binding_changed", false) ->
                                R.string.device_remove_binding_changed
                            intent.getBooleanExtra("blocked", false) ->
                                R.string.device_account_unbind_incomplete_notice
                            else -> R.string.device_unbind_pending_notice
                        }
                        showErrorMessage(getString(message))
                        startActivity(Intent(this@DeviceSettingsActivity, DeviceManagementActivity::class.java))
                        finish()
                    }
                }
            }
        }
    }


    /**
     * Progress sheet shown while the mode is not confirmed; renderRecordingMode replaces it with
     * the editor once a confirmed value arrives.
     */
    private var modePendingSheet: Mr20RecordingModeSheet.Pending? = null

    /**
     * Session the mode editor was opened for; renderRecordingMode dismisses the editor once the
     * current control session differs.
     */
    private var modeDialogSession: DeviceSession? = null

    /**
     * Current mode read or write; onPause cancels it together with any scheduled retry.
     */
    private var modeJob: Job? = null

    /**
     * Index into MODE_RETRY_DELAYS_MS; only refreshRecordingMode resets it to 0.
     */
    private var modeRetryAttempt: Int = 0

    /**
     * True while a mode read or write runs. It blocks overlapping loads, makes the row show
     * Reading and disables the default-settings retry button.
     */
    private var modeBusy: Boolean = false

    private var modeRetryJob: Job? = null

    /**
     * Session on which a mode write failed for any reason other than recording_in_progress. While
     * it equals the current session, modeEntryState hides the read mode, so the row shows
     * Unconfirmed instead of a value that may be stale. A later successful configure clears it.
     */
    private var modeSubmitUnconfirmedSession: DeviceSession? = null

    private var modePreviewDialog: Dialog? = null

    /**
     * Scope seen by the last renderAll; a different scope resets lastSyncEvent and reviewCount and
     * starts a new count.
     */
    private var presentationScope: DeviceImportPresentationScope? = null


    /**
     * Closes every dialog and sheet this page owns, removes the unbind receiver, cancels the
     * review count and removes any pending USB timeout.
     */
    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this)
        proHeadsetDialog?.dismiss()
        proHeadsetDialog = null
        proControlsDialog?.dismiss()
        proControlsDialog = null
        modePreviewDialog?.dismiss()
        unbindConfirmDialog?.dismiss()
        unbindConfirmDialog = null
        dismissModePendingSheet()
        super.onDestroy()
        gate.dismiss()
        unregisterUnbindReceiver()
        dismissLoadingDialog()
        reviewCountJob?.cancel()
        clearPendingUsbConfirmation()
        ActivityInjector.onActivityPostDestroyed(this)
    }


    /**
     * Dialogs, the mode job and the mode retry end on pause. The loading dialog is dismissed too,
     * and onResume brings it back if an unbind is still pending; the mode read restarts through
     * refreshRecordingMode.
     */
    override fun onPause() {
        ActivityInjector.onActivityPrePaused(this)
        super.onPause()
        proHeadsetDialog?.dismiss()
        proHeadsetDialog = null
        proControlsDialog?.dismiss()
        proControlsDialog = null
        proModeController?.dismiss()
        modeJob?.cancel(); modeRetryJob?.cancel()
        modePreviewDialog?.dismiss()
        dismissModePendingSheet()
        dismissLoadingDialog()
        ActivityInjector.onActivityPostPaused(this)
    }


    /**
     * Each resume re-renders the page and re-reads the recording mode, storage space, firmware
     * information and review count.
     */
    override fun onResume() {
        ActivityInjector.onActivityPreResumed(this)
        super.onResume()
        // The loading dialog was dismissed in onPause, so it is shown again while an unbind result
        // is still outstanding.
        if (awaitingUnbindResult && loadingDialog == null) {
            showUnbindLoadingDialog(getString(
                if (pendingUnbindWasDestructive) R.string.wiping_unbind_device else R.string.unbinding_device
            ))
        }
        renderAll()
        refreshRecordingMode()
        // 仅已连接时顺带检查固件更新。
        if (bleDeviceManager.isConnected() &&
            (activeSettingsFeatures().firmwareUpdate)
        ) {
            // Both the wifi and the mcu component are checked against the versions in the current
            // release context; nothing is checked when there is no release context.
            FirmwareReleaseContext.current(bleDeviceManager)?.let { releaseContext ->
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
        // EventBus is registered only between onStart and onStop; the sticky progress event is
        // delivered again at each registration.
        EventBusUtils.register(this)
        ActivityInjector.onActivityPostStarted(this)
    }


    override fun onStop() {
        ActivityInjector.onActivityPreStopped(this)
        super.onStop()
        EventBusUtils.unregister(this)
        // Leaving the page also drops a pending USB enable and its timeout, so a confirmation that
        // arrives while stopped is not waited for.
        clearPendingUsbConfirmation()
        ActivityInjector.onActivityPostStopped(this)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBluetoothStateChanged(event: AppEvent.BluetoothStateChangedEvent) {
        // Events are ignored once this page's target no longer matches the active device;
        // renderAll closes the page on its next pass.
        if (!detailsEntryCurrent()) return
        // 蓝牙关闭时无进行中的重连
        if (!event.enabled) {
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
        // A newly found update only changes the entry text when firmware update is allowed for the
        // current device.
        if (!allows(DeviceSettingsAction.FIRMWARE_UPDATE)) return
        renderFirmwareEntry()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceSpaceEvent(event: AppEvent.DeviceSpaceEvent) {
        if (!allows(DeviceSettingsAction.FILE_MANAGEMENT)) return
        // MR20 space comes from its runtime status through activeDeviceSpace, so this legacy space
        // event is not used for it.
        if (activeDeviceType() == DeviceType.MR20) return
        renderFilesRow(DeviceFileSyncManager.DeviceSpace(event.freeMb, event.totalMb))
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onFileSyncProgress(event: AppEvent.FileSyncProgressEvent) {
        // Sticky, so the last progress event is delivered at registration. An event without
        // identity, or one whose identity does not belong to the current scope's attempt with the
        // active import identity, is logged and dropped.
        if (!allows(DeviceSettingsAction.FILE_MANAGEMENT)) return
        val eventIdentity = event.identity ?: return
        val activeIdentity = importTaskRepository.activeIdentity.value
        val scope = currentPresentationScope()
        if (scope == null || !scope.matchesAttempt(eventIdentity, activeIdentity)) {
            Log.w("DeviceSettingsActivity", "丢弃不属于当前尝试的设备页进度事件: ${eventIdentity.toLogString()}")
            return
        }
        lastSyncEvent = event
        renderFilesRow(activeDeviceSpace())
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUsbFileReadStateEvent(event: AppEvent.UsbFileReadStateEvent) {
        // Handled only while an enable is pending. If the control session changed since the
        // request, the pending state is dropped without any message.
        if (!allows(DeviceSettingsAction.USB_FILE_ACCESS) || !pendingUsbFileReadEnable) return
        val pendingSession = pendingUsbSession ?: return
        if (bleDeviceManager.currentDeviceControlSession() != pendingSession) {
            clearPendingUsbConfirmation(); return
        }
        // MR20 的事件须带相同会话；其他型号的事件不带会话
        if ((pendingSession.ref.type != DeviceType.MR20 || event.session == pendingSession) &&
            (pendingSession.ref.type == DeviceType.MR20 || event.session == null)) {

            // Either outcome ends the wait and removes the timeout. Enabled marks this session as
            // acknowledged, so renderUsbState shows the enabled text until the session changes.
            clearPendingUsbConfirmation()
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


    /**
     * Every listener checks allows() or a matching guard at tap time, because visibility alone can
     * go out of date between renders.
     */
    private fun initViews() {
        binding.backBtn.setOnClickListener { finish() }

        binding.btnRecordingRetention.setOnClickListener {
            if (!allows(DeviceSettingsAction.RECORDING_RETENTION)) return@setOnClickListener
            startActivity(Intent(this, DeviceRecordingRetentionActivity::class.java))
        }

        binding.btnDeviceFileManager.setOnClickListener {
            // HERA_CARD_PRO passes the full allows() check and opens the file manager without a
            // target. Other models check only the feature flag and need a current file-entry
            // target, which scopes the file manager to that device. An OTA in progress blocks
            // both.
            val proDemo = bleDeviceManager.activeDeviceModel() == DeviceModel.HERA_CARD_PRO
            if (!if (proDemo) allows(DeviceSettingsAction.FILE_MANAGEMENT) else activeSettingsFeatures().fileManagement) return@setOnClickListener
            val target = if (proDemo) null else (currentFileEntryTarget() ?: return@setOnClickListener)
            if (otaInProgress()) { showErrorMessage(getString(R.string.wifi_ota_in_progress)); return@setOnClickListener }
            startActivity(if (target == null) Intent(this, DeviceFileManagerActivity::class.java) else DeviceFileManagerActivity.forCurrentDevice(this, target))
        }

        binding.btnCellularUpload.setOnClickListener {
            if (!allows(DeviceSettingsAction.CELLULAR_UPLOAD)) return@setOnClickListener
            CellularUploadEntry.targetFor(bleDeviceManager)?.let { target ->
                startActivity(CellularUploadActivity.createIntent(this, target))
            }
        }

        binding.btnProControls.setOnClickListener {
            val target = ProDeviceEntry.targetFor(bleDeviceManager) ?: return@setOnClickListener
            // The controls dialog is replaced, not stacked; the headset entry below instead
            // ignores taps while its dialog is showing.
            proControlsDialog?.dismiss()
            proControlsDialog = ProDeviceControlsDialog(this, target).apply { show() }
        }
        binding.btnProHeadset.setOnClickListener {
            val target = ProDeviceEntry.targetFor(bleDeviceManager) ?: return@setOnClickListener
            if (proHeadsetDialog?.isShowing == true) return@setOnClickListener
            proHeadsetDialog = ProHeadsetDialog(this, target).apply { show() }
        }
        binding.btnProHeadsetVolume.setOnClickListener {
            val target = ProDeviceEntry.targetFor(bleDeviceManager) ?: return@setOnClickListener
            // Volume control opens only at headset stages 5 and 6, the same range that makes the
            // entry visible in renderProHeadsetStatus.
            if (currentProHeadsetFeedback(bleDeviceManager)?.stage in 5..6) {
                proControlsDialog?.dismiss()
                proControlsDialog = ProDeviceControlsDialog(this, target, initialVolumeMode = true).apply { show() }
            }
        }
        binding.btnProManus.setOnClickListener {
            val target = ProDeviceEntry.targetFor(bleDeviceManager) ?: return@setOnClickListener
            startActivity(ProVoiceActivity.createIntent(this, target, manusOnly = true))
        }
        binding.btnProVoice.setOnClickListener {
            val target = ProDeviceEntry.targetFor(bleDeviceManager) ?: return@setOnClickListener
            startActivity(ProVoiceActivity.createIntent(this, target))
        }

        binding.btnFirmwareUpdate.setOnClickListener {
            if (!allows(DeviceSettingsAction.FIRMWARE_UPDATE)) return@setOnClickListener
            FirmwareUpgradeActivity.start(this)
        }

        binding.btnDeviceGuide.setOnClickListener {
            if (!allows(DeviceSettingsAction.DEVICE_GUIDE)) return@setOnClickListener
            // The guide opens for the device type the UI profile names; NONE does nothing.
            when (DeviceUiProfileRegistry.profileFor(activeDeviceType()).guideDestination) {
                DeviceGuideDestination.HERA_CLIP -> DeviceGuideActivity.start(this, DeviceType.HERA_CLIP)
                DeviceGuideDestination.MR20 -> DeviceGuideActivity.start(this, DeviceType.MR20)
                DeviceGuideDestination.NONE -> Unit
            }
        }

        binding.btnUsbFileRead.setOnClickListener {
            if (!allows(DeviceSettingsAction.USB_FILE_ACCESS)) return@setOnClickListener
            gate.require {
                // Inside the gate the busy check is repeated, because an OTA or storage control
                // operation may have started while the gate was prompting.
                if (otaInProgress() || syncManager.isDeviceStorageControlBusy()) { showErrorMessage(getString(R.string.usb_file_read_busy)); return@require }
                showUsbFileReadEnableDialog()
            }
        }

        binding.btnResetDevice.setOnClickListener {
            if (!allows(DeviceSettingsAction.DESTRUCTIVE_RESET)) return@setOnClickListener
            // Reset and unbind are both refused while an OTA runs; onResetDeviceClick and
            // showUnbindDeviceDialog re-check their own permission.
            if (otaInProgress()) { showErrorMessage(getString(R.string.wifi_ota_in_progress)); return@setOnClickListener }
            onResetDeviceClick()
        }

        binding.btnUnbindDevice.setOnClickListener {
            if (!allows(DeviceSettingsAction.NORMAL_UNBIND)) return@setOnClickListener
            if (otaInProgress()) { showErrorMessage(getString(R.string.wifi_ota_in_progress)); return@setOnClickListener }
            showUnbindDeviceDialog()
        }
    }


    private fun otaInProgress(): Boolean = bleDeviceManager.isOtaInProgress()

    /**
     * Internal so code outside this class can read the same feature set the page renders.
     */
    internal fun activeSettingsFeatures(): DeviceSettingsFeatures {
        return settingsFeaturesFor(activeDeviceType())
    }


    /**
     * Starts from the registry defaults and adjusts them for the live device. Cellular upload
     * follows CellularUploadEntry, and HERA_CARD_PRO gains firmware information and loses USB file
     * access. For example, a base usbFileAccess=true on HERA_CARD_PRO becomes false.
     */
    private fun settingsFeaturesFor(deviceType: DeviceType): DeviceSettingsFeatures {
        val base = DeviceSettingsFeaturesRegistry.featuresFor(
                deviceType,
                false
            )
        val heraPro = bleDeviceManager.activeDeviceModel() == DeviceModel.HERA_CARD_PRO
        return base.copy(
            cellularUpload = CellularUploadEntry.isAvailable(bleDeviceManager),
            firmwareUpdate = base.firmwareUpdate,
            firmwareInformation = base.firmwareInformation || heraPro,
            usbFileAccess = base.usbFileAccess && !heraPro,
        )
    }


    /**
     * An action is allowed only if the entry target, when there is one, still resolves with the
     * generation passed as null unless the account gate is OPEN, and the page is still current. No
     * account unbind may be pending on the active bound device, and the active features must
     * include the action. With no entry target, entryCurrent is true.
     */
    private fun allows(action: DeviceSettingsAction): Boolean {
        val currentAccountEpoch = AccountEpochGates.get(this).snapshot()
        val freshDetailsTarget = entryDetailsTarget?.resolve(
            bleDeviceManager.boundDevicesState.value,
            currentAccountEpoch.generation.takeIf {
                currentAccountEpoch.state == AccountEpochGate.State.OPEN
            }
        )
        val entryCurrent = freshDetailsTarget != null || entryDetailsTarget == null
        return detailsEntryCurrent() &&
            entryCurrent &&
            bleDeviceManager.activeBoundSummary()?.accountUnbindPending != true &&
            activeSettingsFeatures().allows(action)
    }


    /**
     * Returns null while the account gate is not OPEN or there is no active bound summary;
     * otherwise builds a target from the current generation and that summary.
     */
    private fun currentDetailsTarget(): BoundDeviceDetailsTarget? {
        val current = AccountEpochGates.get(this).snapshot()
        if (current.state != AccountEpochGate.State.OPEN) return null
        return bleDeviceManager.activeBoundSummary()?.let { summary ->
            BoundDeviceDetailsTarget.of(current.generation, summary)
        }
    }


    internal fun renderFileEntryAvailability(
        features: DeviceSettingsFeatures = activeSettingsFeatures(),
    ) {
        // The file entry and its divider appear only when the feature is on and there is somewhere
        // to open, either HERA_CARD_PRO or a current file-entry target.
        val visible = features.fileManagement && fileManagementEntryAvailable()
        binding.btnDeviceFileManager.visibility = if (visible) View.VISIBLE else View.GONE
        binding.dividerFeatureAfterFiles.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun fileManagementEntryAvailable(): Boolean {
        return bleDeviceManager.activeDeviceModel() == DeviceModel.HERA_CARD_PRO ||
            currentFileEntryTarget() != null
    }


    /**
     * Uses the entry target, else one built from the active summary. It is returned only if it
     * resolves for reading to a non-null ref equal to the active device ref, so a file manager is
     * never opened for a different device.
     */
    private fun currentFileEntryTarget(): BoundDeviceDetailsTarget? {
        val current = AccountEpochGates.get(this).snapshot()
        val target = entryDetailsTarget ?: currentDetailsTarget() ?: return null
        val resolved = target.resolveForRead(
            bleDeviceManager.boundDevicesState.value,
            current.generation.takeIf { current.state == AccountEpochGate.State.OPEN },
            bleDeviceManager.boundDevices.value,
        ) ?: return null
        return target.takeIf {
            resolved.ref != null && resolved.ref == bleDeviceManager.activeDeviceRef.value
        }
    }


    /**
     * Gives the target every piece of live manager state (bound state, control session, active
     * ref, connection and switch state) so it can decide whether the current session belongs to
     * it; onCreate uses this for the reset launch check.
     */
    private fun verifiedDetailsSession(
        target: BoundDeviceDetailsTarget,
    ): DeviceSession? {
        val current = AccountEpochGates.get(this).snapshot()
        return target.verifiedControlSession(
            bleDeviceManager.boundDevicesState.value,
            current.generation.takeIf { current.state == AccountEpochGate.State.OPEN },
            bleDeviceManager.currentDeviceControlSession(),
            bleDeviceManager.activeDeviceRef.value,
            bleDeviceManager.connectionState.value,
            bleDeviceManager.switchState.value,
        )
    }


    /**
     * Without an entry target the page is always current. With one, the target must resolve for
     * reading to a non-null ref equal to the active ref; renderAll closes the page when it does
     * not.
     */
    private fun detailsEntryCurrent(): Boolean {
        val target = entryDetailsTarget ?: return true
        val current = AccountEpochGates.get(this).snapshot()
        val resolved = target.resolveForRead(
            bleDeviceManager.boundDevicesState.value,
            current.generation.takeIf { current.state == AccountEpochGate.State.OPEN },
            bleDeviceManager.boundDevices.value,
        )
        return resolved?.ref != null && resolved.ref == bleDeviceManager.activeDeviceRef.value
    }


    /**
     * An unscoped page opens account removal without arguments. A scoped page passes the resolved
     * summary and the target's own account epoch, and does nothing once the target no longer
     * resolves.
     */
    internal fun openScopedAccountRemoval() {
        val target = entryDetailsTarget
        if (target == null) {
            DeviceAccountRemovalActivity.start(this)
            return
        }
        val current = AccountEpochGates.get(this).snapshot()
        val summary = target.resolve(
            bleDeviceManager.boundDevicesState.value,
            current.generation.takeIf { current.state == AccountEpochGate.State.OPEN },
        ) ?: return
        DeviceAccountRemovalActivity.start(this, summary, target.accountEpoch)
    }


    /**
     * Reading covers both a running load and a pending retry. The read mode is withheld while the
     * unconfirmed marker matches the current session. Callers that must ignore their own scheduled
     * retry pass retryPending=false.
     */
    internal fun modeEntryState(retryPending: Boolean = modeRetryJob?.isActive == true): Mr20ModeEntryState {
        val status = bleDeviceManager.deviceRuntimeStatus.value
        val unconfirmed = modeSubmitUnconfirmedSession != null &&
            modeSubmitUnconfirmedSession == bleDeviceManager.currentDeviceControlSession()
        return Mr20ModeEntryState.of(
            connection = bleDeviceManager.connectionState.value,
            reading = modeBusy || retryPending,
            mode = status.recordingMode.takeUnless { unconfirmed },
            vadTimeoutSeconds = status.vadTimeoutSeconds,
        )
    }


    /**
     * Runs on every render. It sets visibility and retry-button state, closes the mode editor if
     * the device is not MR20 or the session changed, and then updates the row text and any open
     * progress sheet.
     */
    internal fun renderRecordingMode() {
        val mr20 = activeDeviceType() == DeviceType.MR20
        binding.mr20ModePreview.visibility = if (mr20) View.VISIBLE else View.GONE
        binding.mr20DefaultSettingsRetry.visibility =
            if (mr20 && bleDeviceManager.pendingDefaultVad() != null) View.VISIBLE else View.GONE
        binding.mr20DefaultSettingsRetry.isEnabled = !defaultSettingsBusy && !modeBusy
        if (!mr20 || modeDialogSession != bleDeviceManager.currentDeviceControlSession()) {
            modePreviewDialog?.dismiss()
        }
        if (!mr20) {
            dismissModePendingSheet()
            return
        }
        val state = modeEntryState()
        // SMART with a known VAD timeout shows the name with the seconds through mr20_mode_value;
        // MANUAL, or SMART without a timeout, shows only the name.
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
        // With no progress sheet open there is nothing more to update.
        val pending = modePendingSheet ?: return
        if (state is Mr20ModeEntryState.Confirmed) {
            // Once the value confirms, the pending sheet hands off to the
            // mode editor with the confirmed selection.
            val session = bleDeviceManager.currentDeviceControlSession()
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
        if (modePendingSheet != null || state is Mr20ModeEntryState.Confirmed) {
            return
        }
        modePendingSheet = Mr20RecordingModeSheet.showPending(
            context = this,
            state = state,
            onDismiss = { sheet ->
                // Forget the sheet only if it is still the tracked one.
                if (modePendingSheet === sheet) modePendingSheet = null
            },
            onAction = { current ->
                when (current) {
                    // From the progress sheet, Disconnected triggers a reconnect, and Unconfirmed
                    // retries the read with openSheet so a success opens the editor; the other
                    // states take no action.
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


    /**
     * The field is cleared before dismiss, so the sheet's onDismiss callback finds it no longer
     * tracked and leaves the field alone.
     */
    private fun dismissModePendingSheet() {
        modePendingSheet?.let {
            modePendingSheet = null
            it.dismiss()
        }
    }


    /**
     * Replaces the progress sheet and any older editor with an editor tied to session. A null
     * session opens nothing. A save arriving after the session changed only closes the editor and
     * writes nothing.
     */
    private fun showModeEditor(
        session: DeviceSession?,
        mode: Mr20DeviceRecordingMode,
        vadSeconds: Int?,
    ) {
        dismissModePendingSheet()
        if (session == null) return
        modePreviewDialog?.dismiss()
        modeDialogSession = session
        modePreviewDialog = Mr20RecordingModeSheet.show(
            context = this,
            current = when (mode) {
                Mr20DeviceRecordingMode.SMART -> Mr20RecordingMode.SMART
                Mr20DeviceRecordingMode.MANUAL -> Mr20RecordingMode.MANUAL
            },
            live = true,
            vadSeconds = vadSeconds,
            canSave = bleDeviceManager.canChangeMr20RecordingMode(),
        ) { selected ->
            if (session == bleDeviceManager.currentDeviceControlSession()) {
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


    /**
     * Reads the mode when target is null and writes it otherwise. It runs only for MR20 and only
     * one at a time, and writes need canChangeMr20RecordingMode. Without a CONNECTED link,
     * user-started calls (openSheet or a target) show a failure while background reads return
     * silently.
     */
    internal fun loadRecordingMode(openSheet: Boolean = false, target: Mr20DeviceRecordingMode? = null) {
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
        // Snapshot of the session; a result that arrives after the session changed is discarded
        // without touching the UI.
        val session = bleDeviceManager.currentDeviceControlSession()
        modeBusy = true
        renderRecordingMode()
        modeJob = lifecycleScope.launch {
            try {
                val status = bleDeviceManager.configureMr20RecordingMode(target)
                if (session != bleDeviceManager.currentDeviceControlSession()) return@launch
                // A successful configure on the same session means the device mode is known again.
                modeSubmitUnconfirmedSession = null
                if (openSheet) {
                    // A status without a recording mode makes requireNotNull throw, and the
                    // generic catch below then treats the call as a failure.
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
                    // A write that failed for any reason other than recording_in_progress leaves
                    // the device mode unknown, so this session is marked unconfirmed.
                    if (ex.message != "recording_in_progress") modeSubmitUnconfirmedSession = session
                    modePreviewDialog?.dismiss()
                }
                // Background reads (no sheet, no target) retry on the backoff schedule;
                // user-started reads and writes show an error instead.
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
                // Always runs, including on cancel and stale-session returns, so the row never
                // stays in Reading.
                modeBusy = false
                renderRecordingMode()
            }
        }
    }


    /**
     * Starts a new retry budget: any scheduled retry is cancelled, the attempt index resets to 0
     * and a background read begins.
     */
    fun refreshRecordingMode() {
        modeRetryJob?.cancel()
        modeRetryAttempt = 0
        loadRecordingMode()
    }


    // Retries a background mode load with growing delays until the delay list runs out.
    private fun scheduleModeRetry() {
        // Attempt 0 waits 2000 ms, attempt 1 waits 4000 ms and attempt 2 waits 8000 ms. At attempt
        // 3 getOrNull returns null and no retry is scheduled until refreshRecordingMode resets the
        // counter.
        val delayMs = MODE_RETRY_DELAYS_MS.getOrNull(modeRetryAttempt) ?: return
        modeRetryAttempt += 1
        modeRetryJob?.cancel()
        modeRetryJob = lifecycleScope.launch {
            delay(delayMs)
            loadRecordingMode()
        }
    }


    /**
     * The main render pass. It closes the page when the entry is no longer current, then resets
     * scope-bound state, drops a USB wait from an old session and redraws each section.
     */
    fun renderAll() {
        if (!detailsEntryCurrent()) {
            finish(); return
        }
        renderRecordingMode()
        val scopeNow = currentPresentationScope()
        // A new account generation or active device means the sync event and review count belong
        // to another scope, so both are reset and a fresh count starts.
        if (scopeNow != presentationScope) {
            presentationScope = scopeNow
            lastSyncEvent = null
            reviewCount = 0
            refreshReviewCount()
        }
        if (pendingUsbFileReadEnable && pendingUsbSession != bleDeviceManager.currentDeviceControlSession()) {
            clearPendingUsbConfirmation()
        }
        renderUsbState()
        val deviceType = activeDeviceType()
        val profile = DeviceUiProfileRegistry.profileFor(deviceType)
        val features = settingsFeaturesFor(deviceType)
        renderIdentityCard(profile)
        renderFeatureVisibility(features)
        // The files row is redrawn only when its entry can actually be shown.
        if (features.fileManagement && fileManagementEntryAvailable()) {
            renderFilesRow(activeDeviceSpace())
        }
        binding.automaticImportRow.visibility = if (features.fileManagement) View.VISIBLE else View.GONE
        // The divider under automatic import appears only when that row is visible and at least
        // one entry follows it; MR20 counts because its mode row comes next.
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

    /**
     * Sets entry and divider visibility from the feature flags. Each divider is shown only when
     * the entry above it and at least one entry below it are visible. The retention and unbind
     * rows are always hidden here.
     */
    private fun renderFeatureVisibility(features: DeviceSettingsFeatures) {
        proModeController?.renderVisibility()
        binding.featureSectionTitle.isVisible = features.hasFeatureEntries
        binding.featureCard.isVisible = features.hasFeatureEntries
        val showFirmware = features.firmwareUpdate || features.firmwareInformation
        val showRetention = activeDeviceType() == DeviceType.MR20

        // showRetention is true for MR20 and stands for the mode row slot when deciding the
        // cellular and mode dividers.
        val showFeature = features.recordingRetention || showRetention || showFirmware ||
            features.usbFileAccess ||
            features.deviceGuide
        renderFileEntryAvailability(features)
        binding.btnCellularUpload.isVisible = features.cellularUpload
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
        // With only firmware information available, the entry stays visible but is not clickable
        // and loses its chevron, and its description may wrap over several lines.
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
        binding.btnUnbindDevice.isVisible = false
        binding.tvUnbindDeviceTitle.setText(R.string.device_debug_unlink_title)
        binding.dividerUnbindDevice.isVisible = false
    }


    /**
     * The headset text and icon come from bindProHeadsetIndicator.
     */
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

    /**
     * Builds the import summary from three stored choices for the current scope: auto import,
     * local-only versus upload-and-transcribe, and delete-after-sync versus keep. With no scope
     * the row shows a dash and is disabled.
     */
    fun renderAutomaticImport() {
        val scope = currentPresentationScope()
        val reference = scope?.let {
            DeviceRef(it.normalizedMac, it.deviceType)
        }
        binding.automaticImportRow.isEnabled = reference != null
        binding.tvAutomaticImportTitle.setText(R.string.recording_import_settings)
        binding.tvAutomaticImportState.text = if (scope == null || reference == null) {
            "—"
        } else {
            getString(
                R.string.recording_import_summary,
                getString(
                    when {
                        // The state is on when the stored value is true, pending when it is not
                        // but the user made an explicit choice, and off otherwise.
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
        // The listener captures the scope from render time and acts only if that scope still
        // equals the current one. It opens the bound-device form when a details target exists, and
        // otherwise the ref-and-epoch form.
        binding.automaticImportRow.setOnClickListener {
            if (!isFinishing && !isDestroyed && detailsEntryCurrent() &&
                scope != null &&
                currentPresentationScope() == scope
            ) {
                val target = currentDetailsTarget()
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


    /**
     * The connection text uses this order: Bluetooth off, connected, connecting, reconnect failed,
     * disconnected. Battery percent and the low color show only while connected, and the checking
     * text only while connecting.
     */
    internal fun renderIdentityCard(uiProfile: DeviceUiProfile) {
        bleDeviceManager.activeDeviceInfo()
        binding.tvDeviceName.setText(
            uiProfile.productNameRes(
                bleDeviceManager.activeDeviceModel(),
            ),
        )
        renderDeviceArtwork(
            view = binding.ivDeviceProduct,
            artwork = uiProfile.artwork,
            heraCardRes = R.drawable.img_dd_device_product,
        )
        val state = bleDeviceManager.connectionState.value
        val bluetoothOff = bleDeviceManager.isBluetoothPoweredOff
        // Bluetooth off overrides any stale CONNECTED or CONNECTING value from the state flow.
        val connected = !bluetoothOff && state == ConnectionState.CONNECTED
        val connecting = !bluetoothOff &&
            (
                state == ConnectionState.CONNECTING ||
                    state == ConnectionState.KEY_VERIFYING ||
                    state == ConnectionState.RECONNECTING
                )
        binding.tvDeviceConnection.setText(
            when {
                bluetoothOff -> R.string.device_status_bluetooth_off
                connected -> R.string.device_connected
                connecting -> R.string.dd_state_connecting
                reconnectFailed -> R.string.dd_state_failed
                else -> R.string.dd_state_disconnected
            },
        )
        binding.deviceStatusDot.bindDeviceHeaderConnection(connected, connecting)

        val live = bleDeviceManager.deviceRuntimeStatus.value
        val battery = DeviceBatteryDisplay.resolve(
            live.liveBatteryPercent,
            null,
            HomeSyncProjection.PillThresholds.DEFAULT.batteryLowPercent,
        )
        val batteryPercent = battery.percent
        binding.tvDeviceBattery.setText(
            when {
                connected && batteryPercent != null ->
                    getString(R.string.percent_fmt, batteryPercent)
                connecting -> getString(R.string.dd_battery_checking)
                else -> getString(R.string.dd_battery_unknown)
            },
        )
        val batteryColor = ContextCompat.getColor(
            this,
            if (connected && battery.isLow) {
                R.color.device_battery_low
            } else {
                R.color.device_battery_normal
            },
        )
        binding.tvDeviceBattery.setTextColor(batteryColor)
        binding.ivDeviceBattery.imageTintList = ColorStateList.valueOf(batteryColor)

        val currentModeRes = currentModeLabelRes(
            status = bleDeviceManager.deviceRuntimeStatus.value,
            session = bleDeviceManager.currentDeviceControlSession(),
            model = bleDeviceManager.activeDeviceModel(),
        )
        // The current-mode label is cleared when the device is not connected, even if a last known
        // status exists.
        binding.tvDeviceCurrentMode.bindCurrentDeviceMode(
            if (connected) currentModeRes else null,
        )
        // The serial number is derived from the paired address; without one, both the identity
        // fields and the divider above them are hidden.
        val serialNumber = DeviceIdentity.serialNumberFrom(
            bleDeviceManager.pairedDeviceAddress,
        )
        binding.deviceIdentityFields.visibility =
            if (serialNumber != null) View.VISIBLE else View.GONE
        binding.deviceHeroDivider.visibility =
            if (serialNumber != null) View.VISIBLE else View.GONE
        serialNumber?.let { binding.tvDeviceSn.text = it }
    }



    /**
     * Chooses one of three layouts in order: running import with progress, another import state
     * with a fixed title and subtitle, or idle storage and last sync text.
     */
    fun renderFilesRow(space: DeviceFileSyncManager.DeviceSpace?) {
        // Live import state takes precedence over connectivity.
        val identity = importTaskRepository.activeIdentity.value
        val task = importTaskRepository.task.value
        val scope = currentPresentationScope()
        val scopedTask = scope?.task(task, identity)
        // The saved progress event is used only while it still belongs to the current scope's
        // attempt, so speed from an earlier attempt is never shown.
        val progress = lastSyncEvent
            ?.takeIf { scope?.matchesAttempt(it.identity, identity) == true }
        val syncStatus = progress
            ?.let { event ->
                FileSyncStatus(
                    state = event.state,
                    progress = event.progress,
                    boostRequested = event.boostRequested,
                    identity = event.identity,
                    fileByteProgress = event.fileByteProgress,
                )
            }
        // taskSummary combines the scoped task, the live sync status and the connection state into
        // one summary state; null means no import state to show.
        val importState = HomeSyncProjection.taskSummary(
            scopedTask,
            syncStatus,
            bleDeviceManager.activeDeviceConnectionState(),
            null,
        )

        // Import owns this row while it is running.
        val importing = importState as? HomeSyncProjection.SummaryBarState.Importing
        if (importing != null) {
            binding.tvDeviceFilesBadge.visibility = View.VISIBLE
            binding.tvDeviceFilesBadge.text = importing.percent
                ?.let { getString(R.string.dd_badge_importing_fmt, it) }
                ?: getString(R.string.import_task_state_running)
            binding.tvDeviceFilesPrimary.text = getString(
                R.string.dd_transfer_progress_fmt,
                importing.currentIndex,
                importing.totalFiles,
            )
            binding.tvDeviceFilesSecondary.visibility = if (progress != null) {
                View.VISIBLE
            } else {
                View.GONE
            }
            progress?.let {
                binding.tvDeviceFilesSecondary.text = getString(
                    R.string.dd_transfer_speed_fmt,
                    it.speed,
                )
            }
            binding.deviceFilesProgress.visibility = View.VISIBLE
            // An unknown percent shows an indeterminate bar with progress 0 and the generic
            // running badge.
            binding.deviceFilesProgress.isIndeterminate = importing.percent == null
            binding.deviceFilesProgress.progress = importing.percent ?: 0
            return
        }

        // Other import states show a fixed title and subtitle.
        val nonTransferDetail = when (importState) {
            HomeSyncProjection.SummaryBarState.Paused ->
                R.string.import_bar_paused_title to R.string.import_bar_paused_sub
            HomeSyncProjection.SummaryBarState.Reconciling ->
                R.string.import_bar_reconciling_title to R.string.import_bar_reconciling_sub
            HomeSyncProjection.SummaryBarState.Failed ->
                R.string.import_bar_failed_title to R.string.import_bar_failed_sub
            HomeSyncProjection.SummaryBarState.Settings ->
                R.string.import_bar_settings_title to R.string.import_bar_settings_sub
            HomeSyncProjection.SummaryBarState.Success ->
                R.string.import_bar_success_title to R.string.import_bar_success_sub
            is HomeSyncProjection.SummaryBarState.Importing,
            is HomeSyncProjection.SummaryBarState.Ota,
            null,
            -> null
        }
        if (nonTransferDetail != null) {
            binding.tvDeviceFilesBadge.visibility = View.GONE
            binding.deviceFilesProgress.visibility = View.GONE
            binding.tvDeviceFilesPrimary.setText(nonTransferDetail.first)
            binding.tvDeviceFilesSecondary.visibility = View.VISIBLE
            binding.tvDeviceFilesSecondary.setText(nonTransferDetail.second)
            return
        }

        // Idle layout: the badge shows the pending review count only when it is above 0.
        binding.tvDeviceFilesBadge.visibility = if (reviewCount > 0) View.VISIBLE else View.GONE
        if (reviewCount > 0) {
            binding.tvDeviceFilesBadge.text =
                getString(R.string.dd_badge_pending_fmt, reviewCount)
        }
        binding.deviceFilesProgress.visibility = View.GONE

        val live = bleDeviceManager.connectionState.value
        binding.tvDeviceFilesPrimary.text = when {
            live == ConnectionState.CONNECTED -> {
                val spaceData = space
                // Negative free space or a total of 0 or less is treated as not yet known and
                // shows the checking text.
                if (spaceData == null || spaceData.freeMb < 0 || spaceData.totalMb <= 0) {
                    getString(R.string.dd_files_checking)
                } else {
                    // For example, total 30000 MB and free 10000 MB give used 20000 MB, shown as
                    // 19.5 GB used of 30 GB. Free space above total is clamped to 0 used.
                    val used = (spaceData.totalMb - spaceData.freeMb).coerceAtLeast(0)
                    getString(
                        R.string.dd_storage_used_fmt,
                        formatStorageMb(used),
                        formatTotalStorageMb(spaceData.totalMb),
                    )
                }
            }
            live == ConnectionState.CONNECTING ||
                live == ConnectionState.KEY_VERIFYING ||
                live == ConnectionState.RECONNECTING ->
                getString(R.string.dd_files_checking)
            // Offline with a pending review count shows the count; otherwise the plain offline
            // text.
            reviewCount > 0 ->
                getString(R.string.dd_files_offline_pending_fmt, reviewCount)
            else -> getString(R.string.dd_files_offline)
        }

        val ref = bleDeviceManager.activeDeviceRef.value
        // The last sync time is read for the active device's type and MAC; 0 (none stored or no
        // active ref) hides the subtitle.
        val lastSyncAt = ref?.let {
            DeviceLastSyncStore.production(this).read(it.type, it.normalizedMac)
        } ?: 0L
        binding.tvDeviceFilesSecondary.visibility =
            if (lastSyncAt > 0) View.VISIBLE else View.GONE
        if (lastSyncAt > 0) {
            val time = Instant.ofEpochMilli(lastSyncAt).atZone(ZoneId.systemDefault())
            binding.tvDeviceFilesSecondary.text = getString(
                R.string.dd_last_sync_fmt,
                LAST_SYNC_FORMAT.format(time),
            )
        }
    }


    /**
     * Information mode shows versions read from the device, and update mode shows which channels
     * have an update.
     */
    fun renderFirmwareEntry() {
        if (allows(DeviceSettingsAction.FIRMWARE_INFORMATION)) {
            val session = bleDeviceManager.currentDeviceControlSession()
            val identity = session?.let { DeviceSessionIdentity.of(it.ref.type, it.ref.mac, it.transportEpoch) }
            // The runtime status is used only if its identity is built from the current session's
            // type, MAC and transport epoch; otherwise it counts as not connected.
            val status = bleDeviceManager.deviceRuntimeStatus.value
                .takeIf { identity != null && it.identity == identity }
            val unavailable = getString(R.string.mr20_firmware_version_unavailable)
            binding.tvFirmwareUpdateDesc.text = if (bleDeviceManager.activeDeviceModel() == DeviceModel.HERA_CARD_PRO) {
                // On HERA_CARD_PRO the MCU version is shown only when its card-mode firmware
                // record belongs to the current session; otherwise the unavailable text fills in.
                val mcuVersion = status?.cardModeFirmware?.takeIf { it.session == session }?.version
                if (session == null) getString(R.string.mr20_firmware_need_connect)
                else getString(R.string.pro_mcu_firmware_version, mcuVersion ?: unavailable)
            } else if (status == null) getString(R.string.mr20_firmware_need_connect)
            else getString(
                R.string.mr20_firmware_versions,
                status.firmwareVersion ?: unavailable,
                status.wifiFirmwareVersion ?: unavailable
            )
            binding.tvFirmwareUpdateDesc.setTextColor(ContextCompat.getColor(this, R.color.dd_text_sub))
            return
        }

        // Update mode: each component with an update adds its channel name, mcu as Bluetooth and
        // wifi as Wi‑Fi.
        val channels = mutableListOf<String>()
        if (FirmwareUpdateChecker.hasUpdate("mcu")) {
            channels += getString(R.string.dd_channel_bluetooth)
        }
        if (FirmwareUpdateChecker.hasUpdate("wifi")) {
            channels += getString(R.string.dd_channel_wifi)
        }

        if (channels.isEmpty()) {
            binding.tvFirmwareUpdateDesc.setText(R.string.dd_firmware_entry_desc)
            binding.tvFirmwareUpdateDesc.setTextColor(ContextCompat.getColor(this, R.color.dd_text_sub))
        } else {
            // For example, both channels give quantity 2 and the two names joined by the
            // separator, shown in the accent color; with no channels the plain description stays
            // in the sub color.
            binding.tvFirmwareUpdateDesc.text = AppLocaleResolver.quantityString(
                this,
                R.plurals.dd_firmware_entry_updates_fmt,
                channels.size,
                channels.size,
                channels.joinToString(getString(R.string.dd_firmware_channel_separator))
            )
            binding.tvFirmwareUpdateDesc.setTextColor(ContextCompat.getColor(this, R.color.dd_entry_accent))
        }
    }


    /**
     * Keeps the reconnect flags in step with the link: CONNECTED clears both and re-reads
     * firmware, any connecting state clears failure, and DISCONNECTED clears both when Bluetooth
     * is off or turns a pending reconnect into a failure.
     */
    fun onConnectionStateChanged(state: ConnectionState) {
        when (state) {
            ConnectionState.CONNECTED -> {
                reconnectPending = false
                reconnectFailed = false
                queryFirmwareInformation()
            }
            ConnectionState.CONNECTING,
            ConnectionState.KEY_VERIFYING,
            ConnectionState.RECONNECTING -> reconnectFailed = false
            ConnectionState.DISCONNECTED -> {
                if (bleDeviceManager.isBluetoothPoweredOff()) {
                    reconnectPending = false
                    reconnectFailed = false
                } else if (reconnectPending) {
                    reconnectPending = false
                    reconnectFailed = true
                }
            }
        }
        renderAll()
        refreshReviewCount()
    }


    /**
     * The generation is raised first, so any in-flight count is invalidated even when this call
     * returns early. When file management is not allowed the count becomes 0 without redrawing.
     * Offline, the cached count for the scope's MAC is shown.
     */
    fun refreshReviewCount() {
        val scope = currentPresentationScope()
        val requestGeneration = ++reviewCountGeneration
        reviewCountJob?.cancel()
        if (!allows(DeviceSettingsAction.FILE_MANAGEMENT)) {
            reviewCountJob?.cancel(); reviewCountJob = null
            reviewCount = 0; return
        }
        val targetMac = scope?.normalizedMac
        if (!bleDeviceManager.isConnected()) {
            reviewCount = DeviceFileReviewCountCache.read(targetMac)?.count ?: 0
            renderFilesRow(activeDeviceSpace()); return
        }
        reviewCountJob?.cancel()
        reviewCountJob = lifecycleScope.launch {
            // The count runs on the IO dispatcher; countReviewFiles turns any failure other than
            // cancellation into null.
            val fresh = withContext(Dispatchers.IO) { countReviewFiles(this@DeviceSettingsActivity) }
            // Drop results of superseded requests or of a changed account/device scope.
            if (isFinishing || isDestroyed || requestGeneration != reviewCountGeneration || scope == null ||
                scope != currentPresentationScope() || !bleDeviceManager.isConnected()) return@launch
            // A null count falls back to the cached value, then 0. Only a real count is written
            // back, so a failure never overwrites a good cache entry.
            reviewCount = fresh ?: DeviceFileReviewCountCache.read(targetMac)?.count ?: 0
            fresh?.let { DeviceFileReviewCountCache.write(targetMac, it) }
            renderFilesRow(activeDeviceSpace())
        }
    }


    /**
     * Asks the manager that owns the device's storage route for fresh space; the answer arrives
     * later through events or runtime status, not as a return value.
     */
    private fun queryDeviceStorageInfo() {
        if (!allows(DeviceSettingsAction.FILE_MANAGEMENT) || !bleDeviceManager.isConnected()) return
        when (DeviceSpaceQueryRouter.routeFor(activeDeviceType())) {
            DeviceSpaceQueryRoute.CLOSED -> Unit
            DeviceSpaceQueryRoute.MR20_RUNTIME -> bleDeviceManager.queryDeviceSpace()
            DeviceSpaceQueryRoute.HERA_CLIP_LEGACY -> syncManager.queryDeviceSpace()
        }
    }


    private fun queryFirmwareInformation() {
        // Only MR20 firmware versions are queried here; other models get their versions by other
        // means.
        if (activeDeviceType() == DeviceType.MR20) {
            bleDeviceManager.queryDeviceFirmwareVersions()
        }
    }


    /**
     * Generation is null unless the account gate is OPEN, so a closed or changing account yields
     * no scope or a scope without a generation, depending on DeviceImportPresentationScope.of.
     */
    private fun currentPresentationScope(): DeviceImportPresentationScope? {
        val gate = AccountEpochGates.get(this).snapshot()
        val generation = gate.generation?.takeIf { gate.state == AccountEpochGate.State.OPEN }
        return DeviceImportPresentationScope.of(generation, bleDeviceManager.activeDeviceRef.value)
    }


    fun activeDeviceType(): DeviceType =
        bleDeviceManager.activeDeviceInfo()?.deviceType ?: DeviceType.UNKNOWN


    /**
     * Reads the latest known space from the same route used for queries; CLOSED and MR20 without
     * storage data give null.
     */
    fun activeDeviceSpace(): DeviceFileSyncManager.DeviceSpace? =
        when (DeviceSpaceQueryRouter.routeFor(activeDeviceType())) {
            DeviceSpaceQueryRoute.MR20_RUNTIME ->
                bleDeviceManager.deviceRuntimeStatus.value.storage?.let {
                    DeviceFileSyncManager.DeviceSpace(it.freeMb, it.totalMb)
                }
            DeviceSpaceQueryRoute.HERA_CLIP_LEGACY -> syncManager.lastDeviceSpace()
            DeviceSpaceQueryRoute.CLOSED -> null
        }


    /**
     * 1536 MB becomes 1.5 GB and 900 MB becomes 900 MB. Locale.US keeps a point as the decimal
     * separator.
     */
    private fun formatStorageMb(mb: Int): String =
        if (mb >= 1024) String.format(Locale.US, "%.1f GB", mb / 1024.0) else "$mb MB"


    /**
     * Totals round up to whole gigabytes: 1536 MB becomes 2 GB and 1024 MB becomes 1 GB.
     */
    private fun formatTotalStorageMb(mb: Int): String =
        if (mb >= 1024) "${kotlin.math.ceil(mb / 1024.0).toInt()} GB" else "$mb MB"


    private fun showUsbFileReadEnableDialog() {
        // The session is captured when the dialog opens, and the enable later runs only if the
        // current session is still the same one.
        val session = bleDeviceManager.currentDeviceControlSession() ?: run {
            showErrorMessage(getString(R.string.usb_file_read_set_failed))
            return
        }
        FigDialog.Builder(this)
            .setTitle(getString(R.string.usb_file_read_confirm_title))
            .setMessage(getString(if (activeDeviceType() == DeviceType.MR20) {
                R.string.mr20_usb_file_read_confirm_message
            } else {
                R.string.usb_file_read_confirm_message
            }))
            .setPrimaryAction(getString(R.string.usb_file_read_enable)) { startUsbFileReadEnable(session) }
            .setSecondaryAction(getString(R.string.cancel))
            .show()
    }


    private fun startUsbFileReadEnable(expectedSession: DeviceSession?) {
        // Refused when USB access is no longer allowed or an enable is already waiting for
        // confirmation.
        if (!allows(DeviceSettingsAction.USB_FILE_ACCESS) || pendingUsbFileReadEnable) return
        val session = bleDeviceManager.currentDeviceControlSession()
        if (session != expectedSession) {
            showErrorMessage(getString(R.string.usb_file_read_set_failed))
            return
        }
        // The state is marked pending before the command is sent, so the confirmation handler
        // accepts an event that arrives right after the send.
        pendingUsbFileReadEnable = true
        pendingUsbSession = session
        binding.btnUsbFileRead.isEnabled = false
        if (!syncManager.setUsbFileReadEnabled(true)) {
            clearPendingUsbConfirmation()
            showErrorMessage(getString(R.string.usb_file_read_set_failed))
            return
        }
        // If the pending state was already cleared while the command was being sent, no timeout is
        // armed.
        if (!pendingUsbFileReadEnable) return
        usbConfirmationTimeout = Runnable {
            // The timeout only fails the request if it is still pending for the same session it
            // was armed for.
            if (!isFinishing && !isDestroyed && pendingUsbFileReadEnable && pendingUsbSession == session) {
                clearPendingUsbConfirmation()
                showErrorMessage(getString(R.string.usb_file_read_set_failed))
            }
        }
        binding.root.postDelayed(usbConfirmationTimeout!!, USB_ENABLE_CONFIRM_TIMEOUT_MS)
    }


    private fun renderUsbState() {
        val current = bleDeviceManager.currentDeviceControlSession()
        // The acknowledgement holds only for the session that confirmed it and only while
        // CONNECTED; after a reconnect the row goes back to its default text.
        if (acknowledgedUsbSession != current ||
            bleDeviceManager.connectionState.value != ConnectionState.CONNECTED
        ) acknowledgedUsbSession = null
        binding.tvUsbStatus.setText(
            if (acknowledgedUsbSession != null) R.string.parity_usb_enabled else R.string.dd_usb_desc
        )
    }

    
    /**
     * Clears every piece of pending USB state at once and re-enables the button.
     */
    private fun clearPendingUsbConfirmation() {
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
        // Ignored while another unbind is pending or reset is no longer allowed.
        if (awaitingUnbindResult ||
            !allows(DeviceSettingsAction.DESTRUCTIVE_RESET)) {
            return
        }
        // Offline, a notice sheet offers a reconnect or removal from the account instead of the
        // reset.
        if (!bleDeviceManager.isConnected()) {
            DeviceResetSheets.showOfflineNotice(
                this,
                onReconnect = { requestReconnect() },
                onRemoveFromAccount = { showUnbindDeviceDialog() }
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
                // Only type, MAC and account epoch are compared, not the transport epoch, so the
                // same device reconnected in the same account still counts.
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
        // Every callback calls readableSession() again at the moment it runs, so a device or
        // recording change while the sheet is open turns the count or scope into null, or turns
        // confirm into an error.
        DeviceResetSheets.showResetConfirm(
            this,
            titleRes = if (session.ref.type == DeviceType.MR20) {
                R.string.mr20_reset_unbind_title
            } else {
                R.string.dd_reset_sheet_title
            },
            loadPendingCount = {
                val current = readableSession() ?: return@showResetConfirm null
                FileSyncCoordinator.getInstance(this).countDeviceFilesForReview(current.ref.normalizedMac)
            },
            readScope = {
                val current = readableSession() ?: return@showResetConfirm null
                val scope = DeviceResetCountScope(
                    current,
                    recordingManager.deviceFileRevision
                )
                scope
            },
            onRemoveFromAccount = ::showUnbindDeviceDialog,
            onConfirm = {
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
        // A started or already running reconnect marks it pending. Bluetooth off prompts and
        // retries once enabled, a missing permission marks it failed and retries through the gate,
        // and no paired device is reported as an error.
        when (bleDeviceManager.requestReconnectPairedDevice(userInitiated = true)) {
            ReconnectRequestResult.STARTED,
            ReconnectRequestResult.ALREADY_ACTIVE -> {
                reconnectPending = true
                reconnectFailed = false
                showSuccessMessage(getString(R.string.dd_reconnecting))
            }
            ReconnectRequestResult.BLUETOOTH_OFF -> {
                reconnectPending = false
                gate.promptBluetooth(onEnabled = { requestReconnect() })
            }
            ReconnectRequestResult.PERMISSION_MISSING -> {
                reconnectPending = false
                reconnectFailed = true
                gate.require(action = { requestReconnect() })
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
            // Both flags are set before the request, so the receiver will act on whichever result
            // broadcast follows.
            pendingUnbindWasDestructive = true
            awaitingUnbindResult = true

            Log.w("DeviceSettingsActivity", "\u5f00\u59cb\u91cd\u7f6e\u8bbe\u5907\uff08\u64e6\u76d8 + \u89e3\u7ed1\uff09")

            // 调用 BleDeviceManager 执行擦盘和解绑
            val accepted = bleDeviceManager.wipeAndUnbindDevice(expectedSession)

            // A rejected request gets no broadcast, so the wait is cleared here and a failure
            // message is shown.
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
        // The checks run in this order: network, permission, connection, no unbind already
        // pending, no confirm dialog already showing.
        if (!checkUnbindNetwork()) return
        if (!allows(DeviceSettingsAction.NORMAL_UNBIND)) return
        // 协议解绑需要蓝牙连接；断开时改走账号成员移除。
        if (!bleDeviceManager.isConnected()) {
            // When disconnected, account removal is offered if allowed, otherwise an error
            // explains that a connection is needed.
            if (allows(DeviceSettingsAction.ACCOUNT_REMOVAL)) {
                DeviceAccountRemovalActivity.start(this)
            } else {
                showErrorMessage(getString(R.string.device_unbind_requires_connection))
            }
            return
        }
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
        // These literals must equal the ACTION_ constants that onReceive dispatches on.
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
        // A failure to unregister is only logged, so onDestroy always goes on.
        runCatching {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(unbindReceiver)
        }.onFailure {
            Log.w("DeviceSettingsActivity", "\u6ce8\u9500\u89e3\u7ed1\u5e7f\u64ad\u63a5\u6536\u5668\u5931\u8d25", it)
        }
    }


    /**
     * Any older loading dialog is closed first, so only one is ever shown.
     */
    private fun showUnbindLoadingDialog(message: String) {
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
        // Toasts are suppressed once the page is finishing or destroyed, which covers results that
        // arrive while the activity closes.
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


    override fun onRestart() {
        com.aliyun.emas.apm.performance.ActivityInjector.onActivityPreRestarted(this);
        super.onRestart()
        com.aliyun.emas.apm.performance.ActivityInjector.onActivityPostRestarted(this);
    }
}

/**
 * Fixed pattern with Locale.US; renderFilesRow applies it to the stored time in the system default
 * zone.
 */
private val LAST_SYNC_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US)



/**
 * Same key as the reset-session extra written in forBoundReset and checked in onCreate.
 */
private const val EXTRA_RESET_SESSION = "device_settings.reset_session"
