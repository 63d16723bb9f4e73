/*
 * Shows one device's eSIM cellular upload setting, lets the user switch it or push the
 * configuration again, and opens the recording test when the device is ready. onCreate reads the
 * device id and MAC, or a fixture state. onStart fetches the state from the repository. Every
 * result goes through applyState into stateFlow, and a collector renders it and polls with backoff
 * while the device sync is pending. Toggle and retry run as a single writeJob through
 * CellularConfigDelivery or ProOnboardingSetup, and their outcomes come back through
 * handleOutcome. The busy flag, serviceBlocked, deviceErrorCode and writeJob shape what
 * renderState shows; when a fixture is present, no network or device calls are made.
 */
package com.bravavio.aiows.android.box.device.cellular

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.addCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.prodemo.ProDemoActivity
import com.bravavio.aiows.android.box.device.prodemo.ProDeviceEntry
import com.bravavio.aiows.android.box.device.prodemo.ProOnboardingSetup
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.network.ApiCallResult
import com.bravavio.aiows.android.common.utils.ClickEffectUtils
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityDeviceCellularUploadBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 设备页进入的 eSIM 上传设置页。
 */
class CellularUploadActivity : BaseActivity() {

    /**
     * createIntent sets only the id and MAC; the fixture and ui_testing extras read in onCreate
     * are not set here.
     */
    companion object {
        private const val TAG = "CellularUpload"
        private const val EXTRA_DEVICE_ID = "device_id"
        private const val EXTRA_DEVICE_MAC = "device_mac"
        private const val EXTRA_FIXTURE = "fixture"
        private const val EXTRA_UI_TESTING = "ui_testing"

        /**
         * The poll delay starts at the minimum and doubles after each wait up to the maximum, so
         * the waits run 10 s, 20 s, 40 s, 60 s, 60 s and so on.
         */
        private const val POLL_INTERVAL_MIN_MS = 10_000L
        private const val POLL_INTERVAL_MAX_MS = 60_000L

        fun createIntent(context: Context, target: CellularUploadTarget): Intent = Intent(
            context,
            CellularUploadActivity::class.java,
        )
            .putExtra(EXTRA_DEVICE_ID, target.deviceId)
            .putExtra(EXTRA_DEVICE_MAC, target.deviceMac)
    }

    private val gate: AccountEpochGate by lazy { AccountEpochGates.get(applicationContext) }
    /**
     * Captured in onCreate only when the gate snapshot has an owner fingerprint; while it is null,
     * sameOwner() returns false.
     */
    private var owner: AccountEpochToken? = null
    private var deviceId = 0
    private var deviceMac: String? = null
    /**
     * Lazy, so the repository reads owner on first use, which comes after onCreate has captured
     * it.
     */
    private val repository by lazy { CellularUploadRepository(owner = owner) }
    /**
     * The same ::sameOwner check goes to both the BLE transport and the delivery; this shared
     * instance serves the disable paths.
     */
    private val delivery by lazy {
        CellularConfigDelivery(
            repository = repository,
            transport = BleCellularConfigTransport(this, bindingIsCurrent = ::sameOwner),
            bindingIsCurrent = ::sameOwner,
        )
    }
    /**
     * Holds the displayed state; it stays null until the first successful fetch or the fixture,
     * and currentState reads it.
     */
    private val stateFlow = MutableStateFlow<CellularUploadState?>(null)
    /**
     * When non-null, the page runs offline: loadState, polling and the write paths are all
     * skipped.
     */
    private var fixtureState: CellularUploadState? = null
    private var refreshJob: Job? = null
    /**
     * While this job is active, back navigation, refreshes, poll fetches, new toggles and retries
     * are all held off.
     */
    private var writeJob: Job? = null
    private var busy = false
    private var consentDialog: FigDialog? = null
    /**
     * Set around the programmatic isChecked change in renderState so that the listener does not
     * treat it as a user toggle.
     */
    private var suppressSwitchCallback = false
    /** 服务不可用标记：收到 DEVICE_CELLULAR_UNAVAILABLE 后置位，状态显示服务可用时清除。 */
    private var serviceBlocked = false
    /** 最近一次设备拒绝应用配置时返回的错误码（仅内存）。 */
    private var deviceErrorCode: String? = null

    private lateinit var binding: ActivityDeviceCellularUploadBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityInjector.onActivityPreCreated(this)
        super.onCreate(savedInstanceState)
        // This runs before anything touches repository or delivery, because both capture owner
        // lazily.
        owner = gate.snapshot().ownerFingerprint?.let(gate::capture)
        deviceId = intent.getIntExtra(EXTRA_DEVICE_ID, 0)
        deviceMac = intent.getStringExtra(EXTRA_DEVICE_MAC)
        fixtureState = CellularUploadFixtureLoader.resolve(
            fixtureName = intent.getStringExtra(EXTRA_FIXTURE),
            uiTesting = intent.getBooleanExtra(EXTRA_UI_TESTING, false),
        )
        // Without a positive device id and without a fixture, there is nothing to load, so the
        // page closes at once. The post-created hook is still called to pair with the pre-created
        // one.
        if (deviceId <= 0 && fixtureState == null) {
            Log.w(TAG, "缺少 device_id，无法打开 eSIM 上传设置")
            finish()
            ActivityInjector.onActivityPostCreated(this)
            return
        }
        binding = ActivityDeviceCellularUploadBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyWindowInsets()
        initListener()
        observeState()
        // The collector renders the fixture and returns before the poll loop.
        fixtureState?.let { stateFlow.value = it }
        ActivityInjector.onActivityPostCreated(this)
    }

    /**
     * collectLatest cancels a running poll loop whenever stateFlow takes a new, unequal value, and
     * that restarts the loop with the new state and the minimum interval. repeatOnLifecycle stops
     * collecting below STARTED.
     */
    private fun observeState() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                stateFlow.collectLatest { state ->
                    renderState()
                    if (fixtureState != null) return@collectLatest
                    var interval = POLL_INTERVAL_MIN_MS
                    // The loop tests the state captured for this emission. If a fetch stores an
                    // equal value, StateFlow does not emit, and this loop keeps waiting with the
                    // doubled delay.
                    while (state?.syncState?.isPendingDeviceSync == true) {
                        delay(interval)
                        interval = (interval * 2).coerceAtMost(POLL_INTERVAL_MAX_MS)
                        // 写入在途时让写入自己更新状态，避免并发覆盖。
                        if (writeJob?.isActive == true) continue
                        when (val result = repository.fetchState(deviceId)) {
                            is ApiCallResult.Success -> applyState(result.data)
                            is ApiCallResult.Failure -> Log.d(TAG, "轮询同步态失败: code=${result.code}")
                            // An unauthorized reply stops polling for this emission; a later state
                            // change starts it again.
                            ApiCallResult.Unauthorized -> return@collectLatest
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this)
        // Dismisses any consent dialog still showing so that it is not left attached to a
        // destroyed window.
        consentDialog?.dismiss()
        super.onDestroy()
        ActivityInjector.onActivityPostDestroyed(this)
    }

    private fun applyWindowInsets() {
        // The base paddings are read once, so every inset dispatch adds to the XML value instead
        // of stacking; for example, 8 + 24 = 32 each time.
        val initialToolbarTopPadding = binding.toolbar.paddingTop
        val initialScrollBottomPadding = binding.contentScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = initialToolbarTopPadding + systemBars.top)
            binding.contentScroll.updatePadding(
                bottom = initialScrollBottomPadding + systemBars.bottom,
            )
            insets
        }
    }

    private fun initListener() {
        ClickEffectUtils.playClickEffect(binding.backBtn)
        // The back button and the system back both stay blocked while a write is in flight.
        binding.backBtn.setOnClickListener { if (writeJob?.isActive != true) finish() }
        onBackPressedDispatcher.addCallback(this) {
            if (writeJob?.isActive != true) finish()
        }
        binding.switchCellularUpload.setOnCheckedChangeListener { _, isChecked ->
            if (suppressSwitchCallback) return@setOnCheckedChangeListener
            onToggle(isChecked)
        }
        binding.btnRetryDelivery.setOnClickListener { onRetryDelivery() }
        binding.btnTestRecording.setOnClickListener {
            // 仅当当前连接的设备正是本页目标时才打开录音测试页。
            if (busy || writeJob?.isActive == true) return@setOnClickListener
            if (canTestRecording()) {
                val connected = BleDeviceManager.getInstance(this)
                val entrySelection = CellularUploadTarget(deviceId, deviceMac)
                // Opens the test only when the target derived from the connected BLE device equals
                // this page's id and MAC pair.
                if (ProDeviceEntry.targetFor(connected) == entrySelection) {
                    startActivity(ProDemoActivity.createIntent(this, entrySelection, verified = true))
                }
            }
        }
    }

    /**
     * True only when an owner token was captured and the gate still reports it as valid.
     */
    private fun sameOwner(): Boolean = owner?.let(gate::isTokenValid) == true

    override fun onStart() {
        ActivityInjector.onActivityPreStarted(this)
        super.onStart()
        // Runs on every start, so returning to the page fetches fresh state.
        loadState()
        ActivityInjector.onActivityPostStarted(this)
    }

    override fun onStop() {
        ActivityInjector.onActivityPreStopped(this)
        super.onStop()
        ActivityInjector.onActivityPostStopped(this)
    }

    override fun onPause() {
        ActivityInjector.onActivityPrePaused(this)
        super.onPause()
        ActivityInjector.onActivityPostPaused(this)
    }

    override fun onResume() {
        ActivityInjector.onActivityPreResumed(this)
        super.onResume()
        ActivityInjector.onActivityPostResumed(this)
    }

    override fun onRestart() {
        ActivityInjector.onActivityPreRestarted(this)
        super.onRestart()
        ActivityInjector.onActivityPostRestarted(this)
    }

    /**
     * Skipped in fixture mode and during a write, so that a fetch cannot overwrite state the write
     * is about to store. Any earlier refresh is cancelled first.
     */
    private fun loadState() {
        if (fixtureState != null) return
        if (writeJob?.isActive == true) return
        refreshJob?.cancel()
        refreshJob = lifecycleScope.launch {
            setBusy(true)
            when (val result = repository.fetchState(deviceId)) {
                is ApiCallResult.Success -> applyState(result.data)
                is ApiCallResult.Failure -> {
                    // This flag stays set until a later state reports the service as available
                    // again (see applyState).
                    if (result.code == "DEVICE_CELLULAR_UNAVAILABLE") serviceBlocked = true
                    ToastHelper.showMessageSafe(
                        this@CellularUploadActivity,
                        CellularUploadPresentation.errorMessageRes(result.code),
                    )
                }
                ApiCallResult.Unauthorized -> Unit
            }
            setBusy(false)
        }
    }

    /**
     * The switch listener calls this with the user's wanted value; the shown switch position stays
     * whatever the stored state says until a result arrives.
     */
    private fun onToggle(desiredEnabled: Boolean) {
        if (fixtureState == null) {
            // 仅“开启”需要先通过 AI 合规确认。
            if (desiredEnabled && !AiConsentGate.isAccepted()) {
                renderState()
                consentDialog = AiConsentGate.ensureAccepted(this, { onToggle(true) })
                return
            }
            // A second toggle during a write is dropped, and the switch is reverted to the current
            // state.
            if (writeJob?.isActive == true) {
                renderState()
                return
            }
            writeJob = lifecycleScope.launch {
                setBusy(true)
                // The previous device rejection code is cleared so that it cannot show beside the
                // new attempt's result.
                deviceErrorCode = null
                // 控制链路已就绪时，通过本页绑定的设备走同步主链。
                val controlLinkReady = desiredEnabled &&
                    BleDeviceManager.getInstance(this@CellularUploadActivity).isControlLinkReady()
                // There are three paths. Enabling with a ready control link goes through the bound
                // setup. Enabling without the link, with the owner still current, goes through a
                // fresh delivery built without a BLE transport. Everything else, including
                // disabling, goes through the shared delivery.
                if (controlLinkReady) {
                    withBoundSetup { setup -> handleOutcome(setup.enableOrSync()) }
                } else if (desiredEnabled && sameOwner()) {
                    // “开启上传”单独新建一个 delivery 提交请求。
                    val requestDelivery = CellularConfigDelivery(
                        repository = repository,
                        bindingIsCurrent = ::sameOwner,
                    )
                    handleOutcome(requestDelivery.setUploadEnabled(deviceId, deviceMac.orEmpty(), enabled = true))
                } else {
                    handleOutcome(delivery.setUploadEnabled(deviceId, deviceMac.orEmpty(), desiredEnabled))
                }
                setBusy(false)
            }
        } else {
            // In fixture mode, toggles only re-render, which puts the switch back to the fixture
            // value.
            renderState()
        }
    }

    private fun onRetryDelivery() {
        if (fixtureState == null) {
            val current = currentState
            // Consent is required when no state is known yet or when upload is on, because
            // retrying then re-enables the upload.
            val enablingOrUnknown = current == null || current.uploadEnabled
            if (enablingOrUnknown && !AiConsentGate.isAccepted()) {
                consentDialog = AiConsentGate.ensureAccepted(this, { onRetryDelivery() })
                return
            }
        }
        if (fixtureState == null) {
            if (writeJob?.isActive == true) return
            // Without a loaded state, the retry has nothing to act on.
            val current = currentState ?: return
            // Read before launch, so the branch follows the state at the moment of the tap.
            val uploadEnabled = current.uploadEnabled
            writeJob = lifecycleScope.launch {
                setBusy(true)
                deviceErrorCode = null
                if (uploadEnabled) {
                    withBoundSetup { setup ->
                        // 重新投递并配置，确认云端就绪后刷新状态。
                        check(setup.redeliverIfEnabled()) { "Check failed." }
                        setup.configure()
                        check(setup.cloudIsReady()) { "Check failed." }
                        val refreshed = repository.fetchState(deviceId)
                        check(refreshed is ApiCallResult.Success) { "配置状态待刷新" }
                        applyState(refreshed.data)
                        ToastHelper.showMessageSafe(
                            this@CellularUploadActivity,
                            R.string.pro_cellular_synced,
                            isSuccess = true,
                        )
                    }
                } else {
                    // 关闭状态下直接通过 delivery 重新投递。
                    handleOutcome(delivery.redeliverPackage(deviceId, deviceMac.orEmpty(), enabled = false))
                }
                setBusy(false)
            }
        }
    }

    /**
     * Runs the action only when the owner is still current and the connected device maps to this
     * page's target. The setup is always closed afterwards.
     */
    private suspend fun withBoundSetup(action: suspend (ProOnboardingSetup) -> Unit) {
        val selection = CellularUploadTarget(deviceId, deviceMac)
        val setup = ProOnboardingSetup(this, selection)
        try {
            check(
                sameOwner() &&
                    ProDeviceEntry.targetFor(BleDeviceManager.getInstance(this)) == selection,
            ) { "Check failed." }
            action(setup)
        } catch (_: TimeoutCancellationException) {
            ToastHelper.showMessageSafe(this, R.string.pro_cellular_timeout)
        } catch (exception: CancellationException) {
            // Ordinary cancellation is rethrown so that the coroutine actually stops instead of
            // showing a failure toast.
            throw exception
        } catch (_: Exception) {
            ToastHelper.showMessageSafe(this, R.string.pro_cellular_sync_failed)
        } finally {
            setup.close()
        }
    }

    private fun handleOutcome(outcome: CellularConfigDelivery.Outcome) {
        when (outcome) {
            is CellularConfigDelivery.Outcome.Succeeded -> {
                applyState(outcome.state)
                // The pending-device toast appears only when the server accepted the change but
                // the device has not confirmed it yet.
                if (!outcome.deviceConfirmed && outcome.state.syncState.isPendingDeviceSync) {
                    ToastHelper.showMessageSafe(this, R.string.device_cellular_pending_device, isSuccess = true)
                }
            }
            CellularConfigDelivery.Outcome.Unauthorized -> Unit
            is CellularConfigDelivery.Outcome.Failed -> {
                // The same unavailable code as in loadState sets the service block.
                if (outcome.code == "DEVICE_CELLULAR_UNAVAILABLE") serviceBlocked = true
                ToastHelper.showMessageSafe(
                    this,
                    CellularUploadPresentation.errorMessageRes(outcome.code),
                )
            }
            is CellularConfigDelivery.Outcome.DeviceRejected -> {
                // The returned state is applied first and the code is recorded afterwards, so
                // applyState's ON/OFF clearing cannot wipe this new rejection code.
                applyState(outcome.state)
                deviceErrorCode = outcome.errorCode
                Log.w(TAG, "设备拒绝应用配置: error=${outcome.errorCode}")
                ToastHelper.showMessageSafe(
                    this,
                    CellularUploadPresentation.deviceRejectionMessageRes(outcome.errorCode),
                )
            }
        }
    }

    private fun applyState(next: CellularUploadState) {
        // Stores the enabled flag locally, keyed by the MAC, on every applied state.
        CellularUploadLocalState.setUploadEnabled(deviceMac, next.uploadEnabled)
        if (next.serviceAvailable) serviceBlocked = false
        // 设备到达终态（on/off）时清掉旧的设备错误码。
        val errorSuperseded = (next.syncState == CellularSyncState.ON ||
            next.syncState == CellularSyncState.OFF) && deviceErrorCode != null
        if (errorSuperseded) deviceErrorCode = null
        stateFlow.value = next
        // An explicit render is needed because an equal state does not make stateFlow emit, and
        // the cleared error would otherwise stay on screen.
        if (errorSuperseded) renderState()
    }

    /**
     * Every busy change re-renders so that the progress bar and the enabled flags follow it.
     */
    private fun setBusy(inProgress: Boolean) {
        busy = inProgress
        renderState()
    }

    private fun renderState() {
        // The presentation maps the state, the service block and the device error code to switch
        // values and text resources; a null state is allowed.
        val model = CellularUploadPresentation.of(currentState, serviceBlocked, deviceErrorCode)
        suppressSwitchCallback = true
        // Sets the switch programmatically while suppressSwitchCallback is raised, so onToggle is
        // not called.
        binding.switchCellularUpload.isChecked = model.switchChecked
        suppressSwitchCallback = false
        binding.switchCellularUpload.isEnabled = model.switchEnabled && !busy
        binding.progressCellular.visibility = if (busy) View.VISIBLE else View.GONE
        binding.tvSyncState.setText(model.statusTitleRes)
        binding.tvSyncStateDetail.visibility = if (model.statusDetailRes != null) {
            View.VISIBLE
        } else {
            View.GONE
        }
        model.statusDetailRes?.let(binding.tvSyncStateDetail::setText)
        binding.tvServiceNotice.visibility = if (model.serviceNoticeRes != null) {
            View.VISIBLE
        } else {
            View.GONE
        }
        model.serviceNoticeRes?.let(binding.tvServiceNotice::setText)
        binding.tvDeviceNotice.visibility = if (model.deviceNoticeRes != null) {
            View.VISIBLE
        } else {
            View.GONE
        }
        model.deviceNoticeRes?.let(binding.tvDeviceNotice::setText)
        // When the recording test is available, the retry button is relabelled as sync and shown
        // even if the model hides it.
        val recordingAvailable = canTestRecording()
        binding.btnRetryDelivery.setText(
            if (recordingAvailable) R.string.pro_cellular_sync else R.string.device_cellular_retry_delivery,
        )
        binding.btnRetryDelivery.visibility = if (recordingAvailable || model.showRetryDelivery) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Enabled only when the button is visible and no operation is running.
        binding.btnRetryDelivery.isEnabled =
            !busy && binding.btnRetryDelivery.visibility == View.VISIBLE
        binding.btnTestRecording.visibility = if (canTestRecording()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        binding.btnTestRecording.isEnabled = !busy
    }

    private val currentState: CellularUploadState?
        get() = stateFlow.value

    /**
     * True only outside fixture mode, when the service is not blocked and the known state has
     * upload enabled, sync ON and the service available; a null state gives false.
     */
    private fun canTestRecording(): Boolean = fixtureState == null &&
        !serviceBlocked &&
        currentState?.let { state ->
            state.uploadEnabled && state.syncState == CellularSyncState.ON && state.serviceAvailable
        } == true
}
