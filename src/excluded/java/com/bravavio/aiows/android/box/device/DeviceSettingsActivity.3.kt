package com.bravavio.aiows.android.box.device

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

class DeviceSettingsActivity : BaseActivity() {

    private val gate = DeviceReadinessGate(this)
    private lateinit var binding: ActivityDeviceSettingsBinding
    private var entryDetailsTarget: BoundDeviceDetailsTarget? = null
    private var proModeController: ProDeviceModeController? = null
    private var awaitingUnbindResult = false
    private var pendingUnbindWasDestructive = false
    private var defaultSettingsBusy = false
    // MAC, account generation and device id captured for the unbind result; restored
    // from the saved state when the activity is recreated.
    private var unbindResultMac: String? = null
    private var unbindResultEpoch = 0L
    private var unbindResultDeviceId = -1

    companion object {
        internal fun forBoundReset(
            context: Context,
            target: BoundDeviceDetailsTarget,
            session: DeviceSession,
        ): Intent = Intent(context, DeviceSettingsActivity::class.java)
            .putBoundDetails(target, "device_settings.target")
            .putExtra("device_settings.reset_session", session.transportEpoch)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityInjector.onActivityPreCreated(this)
        super.onCreate(savedInstanceState)
        entryDetailsTarget = boundDetails(intent, "device_settings.target")
        // A target epoch extra with no resolvable target means the entry is no longer valid, so
        // the screen closes before inflating anything; the post-create hook still runs on this
        // early exit.
        if (intent.hasExtra("device_settings.target.epoch") && entryDetailsTarget == null) {
            finish()
            ActivityInjector.onActivityPostCreated(this)
            return
        }
        if (intent.hasExtra("device_settings.reset_session")) {
            val target = entryDetailsTarget
            val current = target?.let { verifiedDetailsSession(it) }
            // A reset launch is honoured only while the verified session still has the transport
            // epoch captured in forBoundReset; a missing target, unverifiable session or changed
            // epoch (default -1 never matches a real one) closes the screen.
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
        awaitingUnbindResult = savedInstanceState?.getBoolean("awaiting_unbind") == true
        pendingUnbindWasDestructive = savedInstanceState?.getBoolean("destructive_unbind") == true
        // Saved values win over live ones so a recreated activity keeps reporting the unbind
        // result for the device and account generation captured at first creation, not whatever is
        // active now.
        unbindResultMac =
            savedInstanceState?.getString("unbind_mac") ?: getBleDeviceManager().activeDeviceRef.value?.normalizedMac
        unbindResultEpoch = savedInstanceState?.getLong("unbind_epoch")
            ?: AccountEpochGates.get(this).snapshot().generation
        // Falls back to -1 when there is no MAC or the binding processor yields no scope for it.
        unbindResultDeviceId = savedInstanceState?.getInt("unbind_device_id")
            ?: unbindResultMac?.let {
                DeviceBindingProcessor.getInstance(this)
                    .captureUnbindUiScope(it, unbindResultEpoch)
            }?.deviceId
            ?: -1

        binding = ActivityDeviceSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        proModeController = ProDeviceModeController(this, binding.proMode.root)
            .also { it.bind()}
        // Feature rows are re-expanded after every layout only under enlarged font scale, where
        // their text may not fit the default row size.
        if (resources.configuration.fontScale > 1f) {
            binding.featureCard.viewTreeObserver.addOnGlobalLayoutListener {
                expandDeviceFeatureRowsIfNeeded(binding)
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Busy is cleared only on a terminal read state, so the retry button stays locked
                // while a read is still loading.
                getBleDeviceManager().mr20RecordingMode.collect { event ->
                    if (event is DeviceReadState.Loaded || event is DeviceReadState.Failed) {
                        defaultSettingsBusy = false
                    }
                    renderRecordingMode()
                }
            }
        }
        observeMr20RecordingNotices(binding.bondRecordingNotice, this, getBleDeviceManager())
        // Base paddings are captured once, outside the listener, so repeated inset dispatches add
        // system bar sizes to the layout value instead of stacking on earlier results.
        val toolbarPaddingTop = binding.toolbar.paddingTop
        val scrollPaddingBottom = binding.settingsScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = toolbarPaddingTop + bars.top)
            binding.settingsScroll.updatePadding(bottom = scrollPaddingBottom + bars.bottom)
            insets
        }
        binding.mr20ModePreview.setOnClickListener {
            // Mode preview taps are ignored unless the active device is an MR20.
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
        binding.mr20DefaultSettingsRetry.setOnClickListener {
            // Nothing to retry when no previous default is pending; the busy flag blocks a second
            // restore while one is running.
            val pending = getBleDeviceManager().pendingDefaultVad() ?: return@setOnClickListener
            if (!defaultSettingsBusy) {
                defaultSettingsBusy = true
                renderRecordingMode()
                lifecycleScope.launch {
                    getBleDeviceManager().restorePreviousDefaultVad(
                        pending.mac,
                        pending.deviceId,
                        pending.previousDefaultVad
                    )
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                getBleDeviceManager().mr20OtaCheckPending.collect { rememberedMac ->
                    if (rememberedMac == null) {
                        mr20OtaCheckPendingMac = null
                        mr20OtaLocalVerifiedAt = null
                        mr20OtaLocalNunchuk = null
                        return@collect
                    }
                    // When the pending MAC changes to another device, latest-version results from
                    // the previous one no longer apply.
                    if (mr20OtaCheckPendingMac != null && mr20OtaCheckPendingMac != rememberedMac) {
                        mr20OtaLatestVerifiedAt = null
                        mr20OtaLatestNunchuk = null
                    }
                    mr20OtaCheckPendingMac = rememberedMac
                    renderDeviceUpdate()
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                getBleDeviceManager()
                    .aiFirmwareCheckPending
                    .collect { rememberedMac ->
                        aiFirmwareCheckPendingMac =
                            rememberedMac.takeIf { _ ->
                                aiFirmwareProgress is DeviceActionProgress.Idle
                            }
                        renderDeviceUpdate()
                    }
            }
        }
        initViews()
        renderAll()
        if (savedInstanceState == null && intent.hasExtra("device_settings.reset_session")) {
            // Only a fresh launch opens the reset flow; a restored instance does not repeat it.
            binding.root.post { if (detailsEntryCurrent()) onResetDeviceClick() }
        }
        registerUnbindReceiver()
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                DataRefreshEvents.boundChanges.collect {
                    // On a bound change the current device is wrapped with the existing target
                    // epoch when there is one, so an earlier entry epoch is kept; with no bound
                    // device only the entry epoch is refreshed.
                    currentBoundDevice()?.let { device ->
                        entryDetailsTarget = BoundDeviceDetailsTarget(
                            device,
                            entryDetailsTarget?.epoch ?: AppSessionEpochGate.get(this@DeviceSettingsActivity).current()
                        )
                    } ?: run {
                        entryEpoch = AppSessionEpochGate.get(this@DeviceSettingsActivity).current()
                    }
                    // AI assets are cleared under the current session epoch on every bound change
                    // before re-rendering.
                    clearAiAssets(AppSessionEpochGate.get(this@DeviceSettingsActivity).current())
                    renderAll()
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                getBleDeviceManager().activeDeviceRef.collect { ref ->
                    if (ref != null) {
                        pendingMr20OtaCommand = null
                        lastObservedMr20OtaSnapshot = null
                        mr20OtaActionTimeoutJob?.cancel()
                        mr20OtaActionTimeoutJob = null
                        if (awaitingMr20OtaReconnect) {
                            awaitingMr20OtaReconnect = false
                            deviceOperation?.cancel(this@DeviceSettingsActivity)
                            deviceOperation = null
                            activeOperationMac = null
                            deviceActionRunning = false
                            activeAction = DeviceAction.None
                        }
                    }
                    val mac = ref?.normalizedMac
                    // Per-device state is reset on every active device change, including to null,
                    // so reset, update and default-settings UI never show the previous device's
                    // results.
                    resetInFlight = false
                    binding.btnResetDevice.isEnabled = true
                    binding.btnResetDevice.setText(R.string.device_settings_reset)
                    mr20OtaCheckPendingMac = null
                    mr20OtaLatestVerifiedAt = null
                    mr20OtaLatestNunchuk = null
                    // Local MR20 OTA results survive only while the new device is still an MR20.
                    if (ref?.deviceType != DeviceType.MR20) {
                        mr20OtaLocalVerifiedAt = null
                        mr20OtaLocalNunchuk = null
                    }
                    aiFirmwareCheckPendingMac = null
                    aiFirmwareLatestVerifiedAt = null
                    aiFirmwareLatestNunchuk = null
                    aiFirmwareLocalVerifiedAt = null
                    aiFirmwareLocalNunchuk = null
                    mr20DefaultSettingsReadState = DeviceReadState.Loading
                    defaultSettingsBusy = false
                    renderRecordingMode()
                    renderDeviceUpdate()
                    renderBasicInformation()
                    userActiveDeviceMenuExpanded =
                        mac?.let { DeviceSecureCache.getUserActiveDeviceMenuExpanded(this@DeviceSettingsActivity, it) } ?: false
                    renderDeviceFeatures()
                    val safeRestoredMode = mac?.let { DeviceSecureCache.getSafeRestoredMr20DeviceMode(this@DeviceSettingsActivity, it) }
                    binding.proMode.setOfflineMode(safeRestoredMode)
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collected with no action so the token flow stays subscribed while the screen is
                // started.
                getBleDeviceManager().deviceDefaultToken.collect()
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                getBleDeviceManager().mr20RecordingModeStaleBanner.collect { mac ->
                    if (mac == null) pendingMr20OtaCommand = null
                    renderMr20RecordingModeStaleBanner()
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                getBleDeviceManager().mr20DeviceMode.collect { event ->
                    val mode = (event as? DeviceSessionNotification.Data)
                        ?.value
                        ?.takeIf { result ->
                            result.mac == getBleDeviceManager()
                                .activeDeviceRef
                                .value
                                ?.normalizedMac
                        }?.value
                    // A confirmed mode ends any pending switch.
                    if (mode != null) pendingModeSwitch = null
                    binding.mr20ModePreview.snapToConfirmedMode(mode)
                    renderRecordingMode()
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                getBleDeviceManager().mr20OtaProgress.collect { progress ->
                    handleMr20OtaProgress(progress)
                    renderDeviceUpdate()
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                getBleDeviceManager().otaProgress.collect { progress ->
                    aiAssistantOtaProgress = progress
                    handleAiAssistantOtaProgress(progress)
                    renderDeviceUpdate()
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                getBleDeviceManager().batteryPercentage.collect { percentage: Int? ->
                    if (percentage != null) lastObservedBatteryArrivedAt = System.currentTimeMillis()
                    mr20BatteryPercentage = percentage
                    binding.mr20ModePreview.setBatteryPercentage(percentage)
                }
            }
        }
        ActivityInjector.onActivityPostCreated(this)
    }

}
