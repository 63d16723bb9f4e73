/*
 * Checks one device's firmware against the server, downloads a chosen image and hands it to the
 * shared OTA controller, then mirrors the controller's state until there is a final result. The
 * launching intent carries a scope (normalized MAC, device type, account epoch and an optional
 * transport epoch) that becomes pageScope. Every check, confirmation, download and start is tested
 * again against the live control session through rejectStalePage and currentSource. The normal
 * path runs checkFirmware, then checkCandidate for each component, which fills candidates and
 * calls renderVersions; then startUpgrade, download, beginOta, observeOta and renderOtaState,
 * ending in finishUpgrade. If the page is opened from an OTA notification, or while an OTA is
 * already running, it attaches to that attempt instead of checking.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.box.ota.FirmwareDownloader
import com.bravavio.aiows.android.box.ota.FirmwarePageScope
import com.bravavio.aiows.android.box.ota.FirmwareReleaseContext
import com.bravavio.aiows.android.box.ota.FirmwareUpdatePresentationState
import com.bravavio.aiows.android.box.ota.OtaController
import com.bravavio.aiows.android.box.ota.OtaForegroundService
import com.bravavio.aiows.android.box.ota.OtaStateMachine
import com.bravavio.aiows.android.box.ota.OtaTarget
import com.bravavio.aiows.android.box.ota.OtaTargets
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.UpdateCheckResolver
import com.bravavio.aiows.android.common.network.UpdateCheckResult
import com.bravavio.aiows.android.common.network.bean.FirmwareLatest
import com.bravavio.aiows.android.databinding.ActivityFirmwareUpgradeBinding
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 固件升级页：检查版本、下载固件、OTA 升级。
 */
class FirmwareUpgradeActivity : BaseActivity() {

    /**
     * Intent and saved-state keys. The transport key is shared by the intent extras and
     * onSaveInstanceState, so either source can restore it.
     */
    companion object {
        private const val TAG = "FirmwareUpgradeActivity"
        private const val TARGET_MAC = "firmware_target_mac"
        private const val TARGET_TYPE = "firmware_target_type"
        private const val TARGET_ACCOUNT = "firmware_target_account"
        private const val TARGET_TRANSPORT = "firmware_target_transport"
        private const val NOTIFICATION_ATTEMPT = "firmware_notification_attempt"

        /**
         * The transport epoch is written only when non-null. onCreate uses containsKey to tell an
         * absent value from a real one, so a missing epoch stays null instead of reading as 0.
         */
        internal fun scopedIntent(
            context: Context,
            ref: DeviceRef,
            accountEpoch: Long,
            transportEpoch: Long?,
        ): Intent = Intent(context, FirmwareUpgradeActivity::class.java)
            .putExtra(TARGET_MAC, ref.normalizedMac)
            .putExtra(TARGET_TYPE, ref.type.name)
            .putExtra(TARGET_ACCOUNT, accountEpoch)
            .apply { transportEpoch?.let { putExtra(TARGET_TRANSPORT, it) } }

        /**
         * Intent.filterEquals compares data but not extras, so the per-attempt URI keeps
         * PendingIntents for different attempts from being merged. CLEAR_TOP with SINGLE_TOP sends
         * the intent to onNewIntent when this page is already on top.
         */
        internal fun notificationIntent(context: Context, owner: OtaController.AttemptOwner): Intent =
            scopedIntent(
                context,
                owner.session.ref,
                owner.session.accountEpoch,
                owner.session.transportEpoch,
            )
                .putExtra(NOTIFICATION_ATTEMPT, owner.id)
                .setData(Uri.Builder().scheme("hera-ota").authority("attempt").appendPath(owner.id).build())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        /**
         * The MD5 is used only when it is exactly 32 hex characters; otherwise "legacy" is used.
         * Example: device type "mr20", component "mcu" and a valid MD5 m give
         * "mr20_mcu_m_firmware_ota.bin", so two releases with different MD5s get different file
         * names.
         */
        private fun firmwareDownloadName(candidate: FirmwareCandidate): String {
            val identity = candidate.latest.md5
                ?.takeIf { it.matches(Regex("[a-fA-F0-9]{32}")) }
                ?: "legacy"
            return "${candidate.source.deviceType}_${candidate.component}_${identity}_firmware_ota.bin"
        }

        /** 打开当前设备的固件升级页 */
        fun start(context: Context) {
            // If no device is current, DeviceType.UNKNOWN is used, and its feature entry decides
            // whether the page may open.
            val deviceType = BleDeviceManager.getInstance(context).getCurrentDevice()?.deviceType
                ?: DeviceType.UNKNOWN
            val features = DeviceSettingsFeaturesRegistry.featuresFor(deviceType)
            if (!features.firmwareUpdate) {
                Log.w(TAG, "当前设备未开放固件升级，拒绝进入升级页")
                return
            }

            val bleManager = BleDeviceManager.getInstance(context)
            // Without an active device ref nothing is started, and there is no message.
            val currentRef = bleManager.activeDeviceRef.value ?: return
            val accountEpoch = AccountEpochGates.get(context).snapshot().generation
            val session = bleManager.currentDeviceControlSession()
            // A session that belongs to another device or another account blocks the launch
            // silently. With no session at all, the page still opens and its transport epoch is
            // null.
            if (session != null && (session.ref != currentRef || session.accountEpoch != accountEpoch)) return
            context.startActivity(
                scopedIntent(context, currentRef, accountEpoch, session?.transportEpoch),
            )
        }
    }

    /**
     * Set only after every scope and feature check passes. Early finish paths in onCreate skip
     * inflation, which is why onResume checks isInitialized.
     */
    private lateinit var binding: ActivityFirmwareUpgradeBinding
    /**
     * The device and account this page is bound to. It is replaced when the page attaches to an
     * existing OTA attempt, in onCreate or onNewIntent.
     */
    private lateinit var pageScope: FirmwarePageScope
    internal val bleDeviceManager by lazy { BleDeviceManager.getInstance(this) }
    private val permissionManager = PermissionManager(this)
    /**
     * Decides whether the device is ready for an upgrade. The isActive lambda lets the gate ignore
     * results that arrive after the page has started finishing.
     */
    private val gate = DeviceReadinessGate(
        caller = this,
        contextProvider = { this },
        isActive = { !isFinishing && !isDestroyed },
        scopeProvider = { lifecycleScope },
        bleDeviceManagerProvider = { bleDeviceManager },
        permissionManagerProvider = { permissionManager },
    )
    private val syncManager by lazy { DeviceFileSyncManager.getInstance(this) }

    /**
     * While true, back navigation, manual checks, update buttons and Card Pro recovery are all
     * blocked. Only setOtaActive changes it, so the keep-screen-on flag and the presentation token
     * stay in step with it.
     */
    internal var otaActive = false
    /**
     * True while a check coroutine is running. It stops a second check or an upgrade from starting
     * at the same time.
     */
    internal var checking = false
    /**
     * Set only after a successful check. While false, the device-state collector and onResume keep
     * trying an automatic check.
     */
    internal var checkedWhileConnected = false
    internal var checkedSource: FirmwareReleaseContext? = null
    internal var checkProgress = FirmwareCheckProgress.WAITING_FOR_VERSIONS
    /**
     * After a result is shown, onResume neither re-renders nor checks again. This keeps the result
     * panel until the user acts.
     */
    internal var hasTerminalResult = false
    /**
     * The release context whose check last failed. Automatic checks skip that same context until
     * the versions change.
     */
    internal var autoCheckFailedSource: FirmwareReleaseContext? = null
    /**
     * Terminal phases are ignored until this round has reported a progress phase. beginOta resets
     * it to false, so a SUCCESS or FAILED state left over from an earlier attempt cannot end the
     * new one.
     */
    private var otaRoundStarted = false

    /**
     * Progress dialog. It is created lazily, dismissed in onPause and created again on the next
     * progress update.
     */
    private var otaDialog: FirmwareProgressDialog? = null
    private var otaHoldDialog: FigDialog? =null
    private var otaStateJob: Job? = null
    private var firmwareDownloader: FirmwareDownloader? = null
    /**
     * When set, the progress dialog shows this "label + old → new" text instead of each phase
     * message.
     */
    private var otaVersionContext: String? = null
    /**
     * Held from the first setOtaActive(true) until the page leaves OTA mode or is destroyed. begin
     * and end are always paired.
     */
    private var firmwarePresentationToken: Long? = null
    private var verifyingPreviousCardProUpdate = false
    /**
     * Non-null while the page follows an existing attempt. checkFirmware, startUpgrade, download,
     * beginOta and recovery all refuse to run while it is set.
     */
    private var observedAttemptId: String? = null

    /**
     * One upgradable component, bound to the release context it was checked against.
     * validateCandidate compares that source with the live one before any download.
     */
    internal data class FirmwareCandidate(
        val component: String,
        val currentVersion: String,
        val latest: FirmwareLatest,
        val target: OtaTarget,
        val source: FirmwareReleaseContext,
    )

    /**
     * Every exit path calls ActivityInjector.onActivityPostCreated so that it pairs with the
     * pre-create call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityInjector.onActivityPreCreated(this)
        super.onCreate(savedInstanceState)
        /**
         * A missing MAC or type, or a type name that is not a DeviceType, gives null here and the
         * page closes.
         */
        val ref = runCatching {
            DeviceRef(
                checkNotNull(intent.getStringExtra(TARGET_MAC)),
                DeviceType.valueOf(checkNotNull(intent.getStringExtra(TARGET_TYPE))),
            )
        }.getOrNull()
        if (ref == null || !intent.hasExtra(TARGET_ACCOUNT)) {
            finish()
            ActivityInjector.onActivityPostCreated(this)
            return
        }
        /**
         * Saved state wins only if it holds the transport key; otherwise the intent extras are
         * used. The second containsKey check makes an absent epoch null, because getLong would
         * return 0.
         */
        val restoredTransport = savedInstanceState
            ?.takeIf { it.containsKey(TARGET_TRANSPORT) }
            ?: intent.extras
        pageScope = FirmwarePageScope(
            ref,
            intent.getLongExtra(TARGET_ACCOUNT, -1L),
            restoredTransport?.takeIf { it.containsKey(TARGET_TRANSPORT) }
                ?.getLong(TARGET_TRANSPORT),
        )
        val ota = OtaController.getInstance(this)
        val requestedAttempt = intent.getStringExtra(NOTIFICATION_ATTEMPT)
        /**
         * Attaches either to the attempt named by the notification or to the running attempt's
         * owner. The owner must match the page's account epoch, device type and MAC, or the page
         * shows a toast and closes.
         */
        if (requestedAttempt != null || ota.isRunning) {
            val owner = ota.ownerForNotification(requestedAttempt ?: ota.notificationOwner()?.id.orEmpty())
            if (
                owner == null ||
                owner.session.accountEpoch != pageScope.accountEpoch ||
                owner.session.ref.type != pageScope.ref.type ||
                owner.session.ref.normalizedMac != pageScope.ref.normalizedMac
            ) {
                Toast.makeText(
                    this,
                    R.string.firmware_need_connect,
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
                finish()
                ActivityInjector.onActivityPostCreated(this)
                return
            }
            // The scope is taken from the attempt's session, so its transport epoch replaces the
            // one in the intent.
            pageScope = FirmwarePageScope(owner.session.ref, owner.session.accountEpoch, owner.session.transportEpoch)
            observedAttemptId = owner.id
        }

        /**
         * Checked after the scope may have been replaced, so the feature flags come from the
         * device actually being upgraded.
         */
        val features =
            DeviceSettingsFeaturesRegistry.featuresFor(pageScope.ref.type)
        if (!features.firmwareUpdate) {
            Log.w(TAG, "当前设备未开放固件升级，关闭升级页")
            finish()
            ActivityInjector.onActivityPostCreated(this)
            return
        }

        binding = ActivityFirmwareUpgradeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        /**
         * The base paddings are captured once, so each insets pass adds the bar sizes to the
         * original values instead of adding them up again and again.
         */
        val toolbarTopPadding = binding.toolbar.paddingTop
        val bottomContentPadding = binding.firmwareScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = toolbarTopPadding + bars.top)
            binding.firmwareScroll.updatePadding(bottom = bottomContentPadding + bars.bottom)
            insets
        }

        /**
         * While an OTA is active the back button only shows a toast; onBackPressed does the same
         * for the system back gesture.
         */
        binding.backBtn.setOnClickListener {
            if (otaActive) {
                showErrorMessage(getString(R.string.wifi_ota_in_progress))
                return@setOnClickListener
            }
            finish()
        }
        binding.btnFirmwareMcuUpdate.setOnClickListener { startUpgrade("mcu") }
        binding.btnFirmwareWifiUpdate.setOnClickListener { startUpgrade("wifi") }
        /**
         * A manual check clears the result panel and the failed-source marker, so automatic checks
         * can run again after it.
         */
        binding.btnFirmwareCheck.setOnClickListener {
            hasTerminalResult = false
            autoCheckFailedSource = null
            binding.tvFirmwareResult.isVisible = false
            binding.btnFirmwareDone.isVisible = false
            checkFirmware()
        }
        /**
         * Starts the check of a previous Card Pro update; verifyPreviousCardProUpdate repeats all
         * of its own guards.
         */
        binding.btnFirmwareRecovery.setOnClickListener { verifyPreviousCardProUpdate() }
        binding.btnFirmwareDone.setOnClickListener { finish() }

        /**
         * Attaches to an attempt that is already running. otaRoundStarted is set so its terminal
         * phases are not ignored.
         */
        if (ota.isRunning) {
            setOtaActive(true)
            otaRoundStarted = true
            // The component is read from the controller's current state here. Only that
            // component's updates are rendered.
            val component = ota.state.value.component
            observeOta(ota, component)
        }
        /**
         * While the page is at least STARTED, each change to the bound devices or to the runtime
         * status re-renders the page and, if allowed, retries the automatic check.
         */
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // 绑定设备状态或设备运行状态（版本应答）变化时刷新版本，并在需要时自动检查
                merge(bleDeviceManager.boundDevicesState, bleDeviceManager.deviceRuntimeStatus).collect {
                    renderVersions()
                    if (!checkedWhileConnected && autoCheckAllowed()) checkFirmware()
                }
            }
        }
        /**
         * The first check returns at once when the page is attached to an attempt, when the page
         * is stale or when versions are missing.
         */
        renderVersions()
        checkFirmware()
        ActivityInjector.onActivityPostCreated(this)
    }

    /**
     * Only notification intents are handled. An unknown attempt shows a toast and leaves the page
     * as it was; a known one clears the result panel, the candidates and the version context, and
     * follows that attempt.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val attemptId = intent.getStringExtra(NOTIFICATION_ATTEMPT) ?: return
        val ota = OtaController.getInstance(this)
        val owner = ota.ownerForNotification(attemptId)
        if (owner == null) {
            Toast.makeText(this, R.string.firmware_need_connect, Toast.LENGTH_SHORT).show()
            return
        }
        setIntent(intent)
        otaVersionContext = null
        hasTerminalResult = false
        binding.tvFirmwareResult.isVisible = false
        binding.btnFirmwareDone.isVisible = false
        binding.btnFirmwareCheck.isVisible = true
        pageScope = FirmwarePageScope(owner.session.ref, owner.session.accountEpoch, owner.session.transportEpoch)
        observedAttemptId = owner.id
        candidates.clear()
        setOtaActive(true)
        otaRoundStarted = true
        observeOta(ota, ota.state.value.component)
    }

    /**
     * Only the transport epoch is saved. The MAC, type and account are read again from the intent.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (this::pageScope.isInitialized) pageScope.transportEpoch?.let { outState.putLong(TARGET_TRANSPORT, it) }
        super.onSaveInstanceState(outState)
    }

    /**
     * Registered only while started, so onFirmwareUpdateAvailable runs only when the page can
     * render.
     */
    override fun onStart() {
        ActivityInjector.onActivityPreStarted(this)
        super.onStart()
        // 注册 EventBus，接收固件可更新事件
        EventBusUtils.register(this)
        ActivityInjector.onActivityPostStarted(this)
    }

    /**
     * Unregisters the subscription made in onStart.
     */
    override fun onStop() {
        ActivityInjector.onActivityPreStopped(this)
        super.onStop()
        EventBusUtils.unregister(this)
        ActivityInjector.onActivityPostStopped(this)
    }

    /**
     * Skipped when onCreate closed the page early, or when a final result is on screen.
     */
    override fun onResume() {
        ActivityInjector.onActivityPreResumed(this)
        super.onResume()
        if (!::binding.isInitialized) {
            ActivityInjector.onActivityPostResumed(this)
            return
        }
        if (hasTerminalResult) {
            ActivityInjector.onActivityPostResumed(this)
            return
        }
        renderVersions()
        // On a connected page that is not Card Pro and has no Wi-Fi version, versions are
        // requested: MR20 through BLE, other devices through the sync manager. The page renders
        // again 1500 ms later unless it is finishing.
        if (observedAttemptId == null && !otaActive && currentPageSession() != null && !isCardProPage() && currentVersion("wifi").isBlank()) {
            if (bleDeviceManager.getCurrentDevice()?.deviceType == DeviceType.MR20) {
                bleDeviceManager.queryDeviceFirmwareVersions()
            } else {
                syncManager.queryWifiVersion()
            }
            binding.root.postDelayed({
                if (!isFinishing && !isDestroyed) renderVersions()
            }, 1500)
        }
        // Ends onResume by retrying the automatic check if none has succeeded yet, again subject
        // to autoCheckAllowed.
        if (!checkedWhileConnected && autoCheckAllowed()) checkFirmware()
        ActivityInjector.onActivityPostResumed(this)
    }

    /**
     * Only the progress dialog is dismissed here. The hold dialog and the state job stay, and
     * showFirmwareUpgradeProgress creates a new dialog after the page starts again.
     */
    override fun onPause() {
        ActivityInjector.onActivityPrePaused(this)
        super.onPause()
        otaDialog?.dismiss()
        otaDialog = null
        ActivityInjector.onActivityPostPaused(this)
    }

    /**
     * Cancels the download and the state collector, and ends the presentation token. Nothing here
     * calls dismiss on the OTA controller.
     */
    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this)
        gate.dismiss()
        super.onDestroy()
        dismissOtaDialog()
        firmwareDownloader?.cancel()
        firmwareDownloader = null
        firmwarePresentationToken?.let(FirmwareUpdatePresentationState::end)
        firmwarePresentationToken = null
        otaStateJob?.cancel()
        ActivityInjector.onActivityPostDestroyed(this)
    }

    /**
     * Same guard as the toolbar back button, so the page cannot be left by the system back gesture
     * while an OTA is active.
     */
    override fun onBackPressed() {
        if (otaActive) {
            showErrorMessage(getString(R.string.wifi_ota_in_progress))
            return
        }
        super.onBackPressed()
    }

    /**
     * Keyed by "mcu" or "wifi". It is cleared whenever the source may have changed, so an update
     * button never refers to an out-of-date check.
     */
    internal val candidates = mutableMapOf<String, FirmwareCandidate>()

    /**
     * Thrown when the server offers a release that source.resolve cannot map to a target. It ends
     * the whole check as failed.
     */
    private class UnsupportedFirmwareProfileException(component: String) :
        IllegalStateException("$component:unsupported-profile")

    /**
     * Null when the live control session or account generation no longer matches pageScope.
     */
    internal fun currentPageSession(): DeviceSession? =
        pageScope.current(bleDeviceManager.currentDeviceControlSession(), AccountEpochGates.get(this).snapshot().generation)

    /**
     * When the page is stale, the check state is dropped and the method returns true. The page
     * closes only when no OTA is running, so an attempt in progress keeps its screen.
     */
    internal fun rejectStalePage(): Boolean {
        val stale = pageScope.isStale(
            bleDeviceManager.currentDeviceControlSession(),
            AccountEpochGates.get(this).snapshot().generation,
        )
        if (!stale) return false
        candidates.clear()
        checkedWhileConnected = false
        if (!otaActive && !isFinishing && !isDestroyed) {
            showErrorMessage(getString(R.string.firmware_need_connect))
            finish()
        }
        return true
    }

    /**
     * Versions are trusted only when they belong to the page's own session, so another device's
     * versions are never shown or checked.
     */
    internal fun currentSource(): FirmwareReleaseContext? {
        val session = currentPageSession() ?: return null
        return FirmwareReleaseContext.current(bleDeviceManager)?.takeIf { it.session == session }
    }

    private fun currentVersion(component: String): String =
        currentSource()?.version(component).orEmpty()

    private fun isCardProPage(): Boolean {
        val session = currentPageSession() ?: return false
        return session.ref.let { bleDeviceManager.confirmedDeviceModelFor(it.type, it.mac) } == DeviceModel.HERA_CARD_PRO
    }

    /**
     * Card Pro pages check only the MCU. Other devices check Wi-Fi first and then the MCU.
     */
    private fun firmwareComponents(): List<String> = if (isCardProPage()) listOf("mcu") else listOf("wifi", "mcu")

    /**
     * The Wi-Fi row's visibility comes from pageScope and from a model read only when the
     * bound-devices state has the page's account epoch. Rows render even while disconnected.
     */
    internal fun renderVersions() {
        val connected = currentPageSession() != null
        renderRow("mcu", binding.tvFirmwareMcuCurrent, binding.tvFirmwareMcuAvailable, binding.btnFirmwareMcuUpdate, connected)
        val bootstrapModel = bleDeviceManager.boundDevicesState.value.run {
            if (accountEpoch == pageScope.accountEpoch) {
                bleDeviceManager.confirmedDeviceModelFor(pageScope.ref.type, pageScope.ref.normalizedMac)
            } else null
        }
        val showWifiRow = pageScope.showsWifiFirmware(bootstrapModel)
        binding.dividerFirmwareWifi.isVisible = showWifiRow
        binding.rowFirmwareWifi.isVisible = showWifiRow
        renderRow("wifi", binding.tvFirmwareWifiCurrent, binding.tvFirmwareWifiAvailable, binding.btnFirmwareWifiUpdate, connected)
        renderSummary(connected)
        renderManualCheckButton(connected)
        val pendingCardPro = hasPendingCardProUpdate()
        binding.btnFirmwareRecovery.isVisible = pendingCardPro
        // The recovery button is shown whenever a Card Pro update is pending, but can be pressed
        // only when nothing else is running.
        binding.btnFirmwareRecovery.isEnabled = pendingCardPro && !otaActive && !checking && observedAttemptId == null
        if (pendingCardPro) binding.tvFirmwareFooterHint.setText(R.string.card_pro_ota_previous_unverified)
        // When a result is shown, the summary title and description are hidden so the result takes
        // their place.
        val hasResult = binding.tvFirmwareResult.isVisible
        binding.tvFirmwareSummaryTitle.isVisible = !hasResult
        binding.tvFirmwareSummaryDesc.isVisible = !hasResult
    }

    /**
     * The current version is shown only while connected, using the "unknown" text when it is
     * blank. The available version and update button appear only for a stored candidate.
     */
    private fun renderRow(
        component: String,
        currentView: TextView,
        availableView: TextView,
        updateButton: View,
        connected: Boolean,
    ) {
        currentView.isVisible = connected
        if (connected) {
            val version = currentVersion(component).ifBlank { getString(R.string.dd_fw_version_unknown) }
            currentView.text = getString(R.string.dd_fw_current_fmt, version)
        }
        val candidate = if (connected) candidates[component] else null
        availableView.isVisible = candidate != null
        // Hidden during an OTA and while a Card Pro update is pending, even when a candidate
        // exists.
        updateButton.isVisible = candidate != null && !otaActive && !hasPendingCardProUpdate()
        if (candidate != null) {
            availableView.text = getString(R.string.dd_fw_available_fmt, candidate.latest.version)
        }
    }

    private fun renderSummary(connected: Boolean) {
        // Minimum battery percentage put into the hint text: 30 for MR20 and 40 for all other
        // types.
        val minBattery = if (pageScope.ref.type == DeviceType.MR20) 30 else 40
        if (!connected) {
            binding.tvFirmwareSummaryTitle.setText(R.string.dd_fw_disconnected_title)
            binding.tvFirmwareSummaryDesc.setText(R.string.dd_fw_disconnected_desc)
            binding.tvFirmwareFooterHint.text = getString(R.string.dd_fw_versions_hint, minBattery)
            return
        }

        // Ready only when every component for this page has a non-blank version; Card Pro needs
        // only the MCU.
        val versionsReady = firmwareComponents().all { currentVersion(it).isNotBlank() }
        when (val summary = FirmwareUpgradeSummary.resolve(checkProgress, versionsReady, candidates.size)) {
            FirmwareUpgradeSummary.WaitingForVersions -> {
                binding.tvFirmwareSummaryTitle.setText(R.string.dd_fw_waiting_versions_title)
                binding.tvFirmwareSummaryDesc.setText(R.string.dd_fw_waiting_versions_desc)
                binding.tvFirmwareFooterHint.text = getString(R.string.dd_fw_versions_hint, minBattery)
            }

            FirmwareUpgradeSummary.Checking -> {
                binding.tvFirmwareSummaryTitle.setText(R.string.dd_fw_checking_title)
                binding.tvFirmwareSummaryDesc.setText(R.string.dd_fw_checking_desc)
                binding.tvFirmwareFooterHint.text = getString(R.string.dd_fw_versions_hint, minBattery)
            }

            FirmwareUpgradeSummary.Failed -> {
                binding.tvFirmwareSummaryTitle.setText(R.string.dd_fw_failed_title)
                binding.tvFirmwareSummaryDesc.setText(R.string.dd_fw_failed_desc)
                binding.tvFirmwareFooterHint.text = getString(R.string.dd_fw_versions_hint, minBattery)
            }

            FirmwareUpgradeSummary.NoAvailableUpdate -> {
                binding.tvFirmwareSummaryTitle.setText(R.string.dd_fw_no_available_title)
                binding.tvFirmwareSummaryDesc.setText(R.string.dd_fw_no_available_desc)
                binding.tvFirmwareFooterHint.text = getString(R.string.dd_fw_versions_hint, minBattery)
            }

            is FirmwareUpgradeSummary.UpdatesAvailable -> {
                val updateCount = summary.count
                binding.tvFirmwareSummaryTitle.text = AppLocaleResolver.quantityString(
                    this,
                    R.plurals.dd_fw_has_updates_title_fmt,
                    updateCount,
                    updateCount,
                )
                binding.tvFirmwareSummaryDesc.setText(R.string.dd_fw_has_updates_desc)
                binding.tvFirmwareFooterHint.text = getString(R.string.dd_fw_battery_hint, minBattery)
            }
        }
    }

    /**
     * Any state other than READY disables the button and dims it to 45% opacity.
     */
    private fun renderManualCheckButton(connected: Boolean) {
        val state = FirmwareManualCheckState.resolve(connected, checking, otaActive)
        binding.btnFirmwareCheck.isEnabled = state == FirmwareManualCheckState.READY
        binding.btnFirmwareCheck.alpha = if (binding.btnFirmwareCheck.isEnabled) 1f else 0.45f
        binding.btnFirmwareCheck.setText(
            when (state) {
                FirmwareManualCheckState.READY -> R.string.dd_fw_manual_check
                FirmwareManualCheckState.DISCONNECTED -> R.string.dd_fw_manual_check_disconnected
                FirmwareManualCheckState.CHECKING -> R.string.dd_fw_checking_title
                FirmwareManualCheckState.UPGRADING -> R.string.dd_fw_manual_check_upgrading
            },
        )
    }

    /**
     * Example: a check fails for source A, so the marker becomes A and automatic checks stop while
     * the source is A. When the versions produce a different source B, or no source, automatic
     * checks run again.
     */
    internal fun autoCheckAllowed(): Boolean =
        autoCheckFailedSource == null || autoCheckFailedSource != currentSource()

    /**
     * Always false off Card Pro pages and when disconnected.
     */
    private fun hasPendingCardProUpdate(): Boolean {
        if (!isCardProPage()) return false
        return OtaController.getInstance(this).hasPendingCardProUpdate(currentPageSession() ?: return false)
    }

    /**
     * Goes through the controller's pending-update recovery. Because the recovery round is
     * flagged, a post-burn failure ends with a result instead of the hold dialog.
     */
    private fun verifyPreviousCardProUpdate() {
        if (observedAttemptId != null || otaActive || checking || rejectStalePage() || !hasPendingCardProUpdate()) return
        val ota = OtaController.getInstance(this)
        if (!ota.recoverPendingCardPro()) {
            showErrorMessage(getString(R.string.card_pro_ota_previous_unverified))
            return
        }
        verifyingPreviousCardProUpdate = true
        setOtaActive(true)
        otaRoundStarted = true
        observeOta(ota, "mcu")
    }

    /**
     * Does nothing while attached, checking, upgrading or stale. When disconnected, it resets the
     * page to waiting for versions.
     */
    internal fun checkFirmware() {
        if (observedAttemptId != null || checking || otaActive || rejectStalePage()) return
        if (currentPageSession() == null) {
            candidates.clear()
            checkedWhileConnected = false
            checkProgress = FirmwareCheckProgress.WAITING_FOR_VERSIONS
            renderVersions()
            return
        }
        val source = currentSource()
        val components = firmwareComponents()
        // When versions are missing or uncheckable, they are queried and the page waits. The
        // collector of the bound devices and the runtime status retries the check once they arrive.
        if (source == null || components.any { !source.canCheck(it) }) {
            candidates.clear()
            checkedWhileConnected = false
            checkProgress = FirmwareCheckProgress.WAITING_FOR_VERSIONS
            if (isCardProPage()) {
                currentPageSession()?.let(bleDeviceManager::queryCardProFirmwareForUpdate)
            } else {
                bleDeviceManager.queryDeviceFirmwareVersions()
            }
            renderVersions()
            return
        }

        // Flags are set and the page is rendered before the coroutine starts, so the button shows
        // "checking" at once and no second check can begin.
        checking = true
        checkProgress = FirmwareCheckProgress.CHECKING
        candidates.clear()
        renderVersions()
        showSuccessMessage(getString(R.string.dd_fw_checking))

        // Components are checked one after another, and the first failure discards any candidates
        // already found. A CancellationException is thrown again so that leaving the page is not
        // recorded as a failed check.
        lifecycleScope.launch {
            val result = runCatching { components.mapNotNull { checkCandidate(it, source) } }
                .onFailure { if (it is CancellationException) throw it }
            checking = false
            // Only components with a newer release are stored. An empty list still counts as a
            // completed check with no updates.
            result.onSuccess { found ->
                found.forEach { candidates[it.component] = it }
                checkedSource = source
                checkedWhileConnected = true
                autoCheckFailedSource = null
                checkProgress = FirmwareCheckProgress.COMPLETE
            }.onFailure {
                autoCheckFailedSource = source
                checkProgress = FirmwareCheckProgress.FAILED
            }
            renderVersions()
        }
    }

    /**
     * Asks the server about one component. It returns null when the component is up to date and
     * throws when the check fails. For "mr20" both current versions are sent, and for other types
     * these two fields are null.
     */
    internal suspend fun checkCandidate(
        component: String,
        source: FirmwareReleaseContext,
    ): FirmwareCandidate? {
        val envelope = ApiClient.apiService.checkFirmwareVersion(
            deviceType = source.deviceType,
            component = component,
            currentVersion = source.version(component),
            currentMcuVersion = source.mcu.takeIf { source.deviceType == "mr20" },
            currentWifiVersion = source.wifi.takeIf { source.deviceType == "mr20" },
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .await()
        // A Failed result throws "component:reason", which fails the whole check in checkFirmware.
        val result = UpdateCheckResolver.resolveFirmware(envelope)
        val latest = when (result) {
            is UpdateCheckResult.Failed -> throw IllegalStateException("$component:${result.reason}")
            UpdateCheckResult.UpToDate -> return null
            is UpdateCheckResult.Available -> result.latest
        }
        // The release must map to an OTA target for this source; otherwise the check fails as an
        // unsupported profile.
        val target = source.resolve(component, latest)
            ?: throw UnsupportedFirmwareProfileException(component)
        Log.i(
            TAG,
            "固件检查可升级 product=${source.deviceType} component=$component current=${source.version(component)} " +
                "target=${latest.version} size=${latest.size}",
        )
        return FirmwareCandidate(component, source.version(component), latest, target, source)
    }

    /**
     * When the readiness gate is not Ready, this method is queued as the gate's callback, so on
     * retry every guard runs again.
     */
    private fun startUpgrade(component: String) {
        if (observedAttemptId != null || otaActive || checking) return
        val candidate = candidates[component] ?: return
        if (hasPendingCardProUpdate() || !validateCandidate(candidate)) return
        if (gate.decide() != GateDecision.Ready) {
            gate.require { startUpgrade(component) }
            return
        }
        // Confirmation dialog. The download starts only from its primary action, and download
        // validates the candidate again.
        FigDialog.Builder(this)
            .setTitle(componentLabel(component))
            .setMessage(
                buildString {
                    append(getString(R.string.dd_fw_current_fmt, candidate.currentVersion))
                    append("\n")
                    append(getString(R.string.dd_fw_available_fmt, candidate.latest.version))
                    append("\n\n")
                    append(getString(R.string.firmware_upgrade_duration_hint))
                    append("\n\n")
                    append(getString(R.string.firmware_charge_hint))
                    // Release notes are added as HTML only when not blank.
                    candidate.latest.releaseNotes
                        ?.takeIf { it.isNotBlank() }
                        ?.let {
                            append("\n\n")
                            append(HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY))
                        }
                },
            )
            .setPrimaryAction(getString(R.string.firmware_upgrade_btn)) { download(candidate) }
            .setSecondaryAction(getString(R.string.cancel))
            .show()
    }

    /**
     * When the live source differs from the one the candidate was checked against, all candidates
     * are dropped and a fresh check starts.
     */
    private fun validateCandidate(candidate: FirmwareCandidate): Boolean {
        if (rejectStalePage()) return false
        if (candidate.source == currentSource()) return true
        candidates.clear()
        checkedWhileConnected = false
        showErrorMessage(getString(R.string.firmware_need_version))
        checkFirmware()
        return false
    }

    /**
     * Goes back through the same validation, since the confirmation dialog may have stayed open
     * while the device changed.
     */
    private fun download(candidate: FirmwareCandidate) {
        if (observedAttemptId != null || hasPendingCardProUpdate() || !validateCandidate(candidate)) return
        // For example "<label>\n1.0.2 → 1.0.3". It then replaces every phase message in the
        // progress dialog.
        otaVersionContext = "${componentLabel(candidate.component)}\n" +
            "${candidate.currentVersion} → ${candidate.latest.version}"
        binding.tvFirmwareResult.isVisible = false
        binding.btnFirmwareDone.isVisible = false
        setOtaActive(true)
        showFirmwareUpgradeProgress(getString(R.string.firmware_downloading, 0), FirmwareOtaProgress.downloading(0))
        val downloader = FirmwareDownloader(this)
        firmwareDownloader = downloader
        downloader.start(
            url = candidate.latest.url,
            fileName = firmwareDownloadName(candidate),
            expectedSize = candidate.latest.size,
            expectedMd5 = candidate.latest.md5,
            onProgress = { progress ->
                val percent = progress.toInt()
                showFirmwareUpgradeProgress(getString(R.string.firmware_downloading, percent), FirmwareOtaProgress.downloading(percent))
            },
        ) { file, errorRes ->
            firmwareDownloader = null
            // A failed download uses the error resource it reports, or the generic download-failed
            // text when that resource is 0.
            if (file == null) {
                finishUpgrade(false, getString(errorRes.takeIf { it != 0 } ?: R.string.upgrade_download_failed))
            } else {
                // Checked again after the download, because the connected device or its versions
                // may have changed while it ran.
                if (candidate.source != currentSource()) {
                    finishUpgrade(false, getString(R.string.firmware_need_connect))
                    return@start
                }
                // A read error, an empty file or a size the target does not accept all end the
                // upgrade as failed before OTA starts.
                val data = runCatching { file.readBytes() }.getOrNull()
                if (data?.isEmpty() == false && OtaTargets.acceptsSize(candidate.target, data.size)) {
                    beginOta(candidate, data)
                } else {
                    finishUpgrade(false, getString(R.string.wifi_ota_failed))
                }
            }
        }
    }

    /**
     * The foreground service must start first; a non-null return is an error message.
     * controller.start also returns an error string, or null when the attempt has begun.
     */
    private fun beginOta(candidate: FirmwareCandidate, firmware: ByteArray) {
        if (observedAttemptId != null) return
        showFirmwareUpgradeProgress(getString(R.string.wifi_ota_preflight_checking))
        lifecycleScope.launch {
            OtaForegroundService.startAndAwait(this@FirmwareUpgradeActivity)?.let {
                finishUpgrade(false, it)
                return@launch
            }
            val controller = OtaController.getInstance(this@FirmwareUpgradeActivity)
            val error = controller.start(
                target = candidate.target,
                firmware = firmware,
                version = candidate.latest.version,
                source = candidate.source,
                latest = candidate.latest,
            )
            if (error != null) {
                finishUpgrade(false, error)
                return@launch
            }
            // Reset before observing, so states from an earlier round are ignored until this round
            // reports progress.
            otaRoundStarted = false
            showFirmwareUpgradeProgress(getString(R.string.wifi_ota_in_progress))
            observeOta(controller, candidate.component)
        }
    }

    /**
     * The previous collector is cancelled, so only one job renders OTA state at a time.
     */
    private fun observeOta(controller: OtaController, component: String) {
        otaStateJob?.cancel()
        otaStateJob = lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                controller.state.collect { renderOtaState(controller, component, it) }
            }
        }
    }

    /**
     * States with a blank component are accepted; a state for another component is ignored.
     */
    internal fun renderOtaState(controller: OtaController, component: String, state: OtaController.UiState) {
        if (state.component.isNotBlank() && state.component != component) return
        when (state.phase) {
            OtaStateMachine.Phase.PREPARING -> {
                otaRoundStarted = true
                showFirmwareUpgradeProgress(state.message, FirmwareOtaProgress.phase(state.phase))
            }

            OtaStateMachine.Phase.SENDING -> {
                otaRoundStarted = true
                showFirmwareUpgradeProgress(
                    componentLabel(component),
                    FirmwareOtaProgress.phase(state.phase, state.sentFrames, state.totalFrames),
                )
            }
            OtaStateMachine.Phase.FINISHING,
            OtaStateMachine.Phase.UPGRADING,
            OtaStateMachine.Phase.REBOOT_WAIT,
            OtaStateMachine.Phase.VERIFYING,
            OtaStateMachine.Phase.RECOVERING_PRE_BURN -> {
                otaRoundStarted = true
                showFirmwareUpgradeProgress(state.message, FirmwareOtaProgress.phase(state.phase))
            }
            // Only a round that has reported progress can succeed. The stale candidates are
            // dropped before the result is shown.
            OtaStateMachine.Phase.SUCCESS -> {
                if (!otaRoundStarted) return
                otaStateJob?.cancel()
                candidates.clear()
                finishUpgrade(true, getString(R.string.dd_fw_update_success_fmt, componentLabel(component)))
            }
            OtaStateMachine.Phase.FAILED_PRE_BURN -> {
                if (!otaRoundStarted) return
                finishUpgrade(false, state.message.ifBlank { getString(R.string.wifi_ota_failed) })
            }
            // After a burn, a failed or unknown outcome shows a blocking hold dialog. During Card
            // Pro recovery it ends with a plain result instead.
            OtaStateMachine.Phase.FAILED_POST_BURN,
            OtaStateMachine.Phase.UNKNOWN,
            -> {
                if (!otaRoundStarted) return
                if (verifyingPreviousCardProUpdate) {
                    finishUpgrade(false, state.message)
                    return
                }
                dismissOtaDialog()
                showOtaHoldDialog(controller, state)
            }
            // In IDLE, a progress message marks the round as started. An error message ends the
            // upgrade only once the round has started.
            OtaStateMachine.Phase.IDLE ->
                when {
                    state.messageKind == OtaController.MessageKind.PROGRESS -> {
                        otaRoundStarted = true
                        showFirmwareUpgradeProgress(state.message)
                    }
                    otaRoundStarted && state.messageKind == OtaController.MessageKind.ERROR ->
                        finishUpgrade(false, state.message)
                }
        }
    }

    /**
     * Leaves OTA mode, stops the foreground service and shows the result panel. Clearing
     * checkedWhileConnected lets a later check start, but hasTerminalResult keeps onResume from
     * running it.
     */
    private fun finishUpgrade(success: Boolean, message: String) {
        val recoveryFinished = verifyingPreviousCardProUpdate
        verifyingPreviousCardProUpdate = false
        otaStateJob?.cancel()
        dismissOtaDialog()
        OtaForegroundService.stop(this)
        hasTerminalResult = true
        candidates.clear()
        checkedWhileConnected = false
        setOtaActive(false)
        if (success) showSuccessMessage(message) else showErrorMessage(message)
        binding.tvFirmwareResult.text = message
        binding.tvFirmwareResult.isVisible = true
        binding.tvFirmwareResult.setTextColor(
            getColor(if (success) R.color.dd_accent else R.color.dd_text_title),
        )
        // The exit title and whether the check button shows depend on success and on whether the
        // page followed an existing attempt. A finished recovery always shows the check button.
        val actions = FirmwareOtaProgress.resultActions(success, observedAttemptId != null)
        binding.btnFirmwareDone.isVisible = true
        binding.btnFirmwareDone.setText(actions.exitTitle)
        binding.btnFirmwareCheck.isVisible = actions.showCheck || recoveryFinished
        renderVersions()
    }

    /**
     * Any component other than "wifi" gets the MCU label.
     */
    private fun componentLabel(component: String): String =
        getString(
            if (component == "wifi") R.string.firmware_component_wifi
            else R.string.firmware_component_mcu,
        )

    /** 显示升级进度对话框。 */
    private fun showFirmwareUpgradeProgress(
        message: String,
        progress: FirmwareOtaProgress = FirmwareOtaProgress.phase(OtaStateMachine.Phase.PREPARING),
    ) {
        // Nothing is drawn below STARTED, and the dialog is reused across updates. After onPause
        // it is created again on the next call.
        if (isFinishing || isDestroyed || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        val currentDialog = otaDialog
        val dialog = if (currentDialog != null) {
            currentDialog
        } else {
            val created = FirmwareProgressDialog(this)
            created.show()
            otaDialog = created
            created
        }
        dialog.render(progress, otaVersionContext ?: message)
    }

    /** 烧录后失败或结果未知时的弹窗，确认后关闭升级页。 */
    private fun showOtaHoldDialog(controller: OtaController, state: OtaController.UiState) {
        // Only one hold dialog at a time, and it cannot be cancelled. Confirming dismisses the
        // controller state, stops the service and closes the page.
        if (isFinishing || isDestroyed) return
        if (otaHoldDialog?.isShowing == true) return
        // The title follows the state's component, so any value other than "mcu" gets the Wi-Fi
        // title.
        val titleRes = if (state.component == "mcu")
            R.string.mcu_ota_confirm_title else R.string.wifi_ota_confirm_title
        otaHoldDialog = FigDialog.Builder(this)
            .setTitle(getString(titleRes))
            .setMessage(state.message)
            .setCancelable(false)
            .setPrimaryAction(getString(R.string.wifi_ota_dismiss)) {
                controller.dismiss()
                OtaForegroundService.stop(this)
                setOtaActive(false)
                finish()
            }
            .show()
    }

    private fun dismissOtaDialog() {
        otaDialog?.dismiss()
        otaDialog = null
        otaHoldDialog?.dismiss()
        otaHoldDialog = null
    }

    /**
     * The token is begun once and ended when the page leaves OTA mode. The screen stays on only
     * while an OTA is active.
     */
    private fun setOtaActive(active: Boolean) {
        if (active && firmwarePresentationToken == null) {
            firmwarePresentationToken = FirmwareUpdatePresentationState.begin()
        }
        if (!active) {
            firmwarePresentationToken?.let(FirmwareUpdatePresentationState::end)
            firmwarePresentationToken = null
        }
        otaActive = active
        if (active) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        renderVersions()
    }

    /**
     * Delivered on the main thread, only between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFirmwareUpdateAvailable(event: AppEvent.FirmwareUpdateAvailableEvent) {
        renderVersions()
    }

    /**
     * Success messages use a short toast and error messages a long one. Both are skipped once the
     * page is finishing.
     */
    private fun showSuccessMessage(message: String) {
        if (isFinishing || isDestroyed) return
        Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show()
    }

    internal fun showErrorMessage(message: String) {
        if (isFinishing || isDestroyed) return
        Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show()
    }

    /**
     * Only the injector hooks run here, around super.onRestart.
     */
    override fun onRestart() {
        ActivityInjector.onActivityPreRestarted(this)
        super.onRestart()
        ActivityInjector.onActivityPostRestarted(this)
    }
}
