/*
 * Shows read-only information and a few actions for a bound device that is not the active one, and
 * routes to it from a device list. openBoundDeviceDetails opens DeviceSettingsActivity when the
 * device is already active; otherwise it passes a BoundDeviceDetailsTarget to this activity
 * through intent extras. The activity rebuilds the target and re-renders on every change of the
 * manager's device flows while started. It finishes once the target no longer resolves for the
 * open account epoch. Click handlers resolve the target again at tap time, so a stale screen does
 * not act on a device that has gone.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.ActivityDeviceSettingsBinding
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.box.device.adapter.projectBoundDevicePresentation
import com.bravavio.aiows.android.common.dialog.FigDialog
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Resets the shared settings layout to a plain header and hides the feature, danger and recording
 * sections, so callers re-show only what applies.
 */
fun ActivityDeviceSettingsBinding.renderDeviceInformation(
    device: BoundDeviceSummary,
    @StringRes statusRes: Int
) {
    val ref = device.ref
    // A missing ref falls back to UNKNOWN, so a profile and artwork are still chosen.
    val type = ref?.type ?: DeviceType.UNKNOWN
    val profile = DeviceUiProfileRegistry.profileFor(type)
    renderDeviceArtwork(ivDeviceProduct, profile.artwork, R.drawable.img_dd_device_product)
    tvDeviceName.setText(profile.productNameRes(device.model))
    tvDeviceConnection.setText(statusRes)
    // The dot shows connected only for exactly the connected status string; every other status
    // renders as not connected.
    deviceStatusDot.bindDeviceHeaderConnection(statusRes == R.string.device_connection_connected)
    tvDeviceBattery.setText(R.string.dd_battery_unknown)
    tvDeviceCurrentMode.isGone = true
    // When no serial can be derived from the full MAC, the identity block and its divider hide and
    // the text is cleared.
    val serial = DeviceIdentity.serialNumberFrom(device.fullMac)
    deviceIdentityFields.isVisible = serial != null
    deviceHeroDivider.isVisible = serial != null
    tvDeviceSn.text = serial ?: ""
    featureSectionTitle.isGone = true
    featureCard.isGone = true
    dangerCard.isGone = true
    bondRecordingNotice.isGone = true
}

fun openBoundDeviceDetails(
    context: Context,
    device: BoundDeviceSummary,
    manager: BleDeviceManager,
    entryEpoch: Long
) {
    // Returns silently when no target can be built or when the device no longer resolves for the
    // open epoch.
    val target = BoundDeviceDetailsTarget.of(entryEpoch, device) ?: return
    val snapshot = AccountEpochGates.get(context).snapshot()
    val current = manager.boundDevicesState.value
    // The generation only counts while the account gate is open.
    val epoch = snapshot.generation.takeIf { snapshot.state == AccountEpochGate.State.OPEN }
    val live = target.resolve(current, epoch) ?: return
    // A device that can't connect or has no ref gets a 2.5-second toast instead of a screen.
    if (!live.connectable || live.ref == null) {
        ToastHelper.showMessage(context, context.getString(R.string.device_not_supported_yet), 2500L)
        return
    }
    // The active device goes to the full settings screen with no extras. Any other bound device
    // comes here with its target encoded in the intent.
    context.startActivity(
        if (live.ref == manager.activeDeviceRef.value)
            Intent(context, DeviceSettingsActivity::class.java)
        else DeviceInformationActivity.intent(context, target)
    )
}

/**
 * Information screen for one bound device, driven by a target rebuilt from intent extras.
 */
class DeviceInformationActivity : AppCompatActivity() {

    /**
     * Set in onCreate once the target is known; only the reconnect-for-reset path uses it.
     */
    private lateinit var switchConfirmation: DeviceSwitchConfirmation

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityInjector.onActivityPreCreated(this)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.light(
            Color.TRANSPARENT,
            Color.TRANSPARENT,
        ))

        // A missing or incomplete target closes the screen. The post-created hook still runs, so
        // it stays paired with the pre-created call on this early return.
        val target = intent.target() ?: run {
            finish()
            ActivityInjector.onActivityPostCreated(this)
            return
        }

        val binding = ActivityDeviceSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.backBtn.setOnClickListener { finish() }

        // Base paddings are captured once. Each insets pass then adds the system bars to the
        // layout values, not to padding that has already been adjusted.
        val basePaddingTop = binding.toolbar.paddingTop
        val baseScrollBottomPadding = binding.settingsScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = basePaddingTop + systemBars.top)
            binding.settingsScroll.updatePadding(bottom = baseScrollBottomPadding + systemBars.bottom)
            insets
        }

        val manager = BleDeviceManager.getInstance(applicationContext)
        switchConfirmation = DeviceSwitchConfirmation(this, this, manager)
        lifecycleScope.launch {
            // Collection stops when the activity stops and restarts with fresh values when it
            // starts again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The emitted values are ignored: each emission only triggers a fresh read of the
                // manager's current values, so controlReadinessChanges serves purely as a trigger.
                combine(
                    manager.boundDevicesState,
                    manager.activeDeviceRef,
                    manager.currentDevice,
                    manager.connectionState,
                    manager.switchState,
                    manager.controlReadinessChanges,
                ) {
                    val epochSnapshot = AccountEpochGates.get(this@DeviceInformationActivity).snapshot()
                    // resolveForRead also gets the last confirmed bound devices. A null result is
                    // emitted and closes the screen below.
                    val device = target.resolveForRead(
                        manager.boundDevicesState.value,
                        epochSnapshot.generation?.takeIf {
                            epochSnapshot.state == AccountEpochGate.State.OPEN
                        },
                        manager.boundDevices.value,
                    ) ?: return@combine null
                    val active = manager.activeDeviceRef.value
                    val controlSession = manager.currentDeviceControlSession()
                    // Only the status string of the projected presentation is kept, paired with
                    // the device for rendering.
                    device to projectBoundDevicePresentation(
                        device = device,
                        active = active,
                        transport = controlSession?.ref,
                        connectionState = manager.connectionState.value,
                        switchState = manager.switchState.value,
                    ).statusRes
                }.collect { readModel ->
                    if (readModel == null) {
                        finish()
                        return@collect
                    }
                    val (device, statusRes) = readModel
                    // The header render hides every section first, then the branch below re-shows
                    // what applies. Listeners are reassigned on each emission.
                    binding.renderDeviceInformation(device, statusRes)
                    // HERA_CARD_PRO gets its own layout: a read-only files row, and a reset action
                    // that leads to account removal rather than a device reset.
                    if (device.model == DeviceModel.HERA_CARD_PRO) {
                        // Only the file manager row is offered; the danger card leads to account removal.
                        binding.tvDeviceFilesPrimary.isVisible = true
                        binding.btnResetDevice.isVisible = true
                        binding.btnUnbindDevice.isGone = true
                        binding.dividerUnbindDevice.isGone = true
                        // A missing ref, or a type without file management, hides the whole
                        // feature section.
                        val supportsFileManagement = device.ref?.let { ref ->
                            DeviceSettingsFeaturesRegistry.featuresFor(ref.type).fileManagement
                        } == true
                        (binding.btnDeviceFileManager.parent as ViewGroup).children.forEach { child ->
                            child.isVisible = child === binding.btnDeviceFileManager
                        }
                        binding.featureSectionTitle.isVisible = supportsFileManagement
                        binding.featureCard.isVisible = supportsFileManagement
                        // The read-only sources text may wrap over any number of lines instead of
                        // being cut off with an ellipsis.
                        binding.tvDeviceFilesPrimary.setText(R.string.device_file_readonly_sources)
                        binding.tvDeviceFilesPrimary.isSingleLine = false
                        binding.tvDeviceFilesPrimary.maxLines = Int.MAX_VALUE
                        binding.tvDeviceFilesPrimary.ellipsize = null
                        binding.tvDeviceFilesSecondary.isGone = true
                        binding.tvDeviceFilesBadge.isGone = true
                        binding.deviceFilesProgress.isGone = true
                        binding.btnDeviceFileManager.setOnClickListener {
                            val epochSnapshot = AccountEpochGates.get(this@DeviceInformationActivity).snapshot()
                            // Resolves again at tap time; if the target no longer resolves, the
                            // tap is ignored.
                            target.resolve(
                                manager.boundDevicesState.value,
                                epochSnapshot.generation?.takeIf {
                                    epochSnapshot.state == AccountEpochGate.State.OPEN
                                },
                            ) ?: return@setOnClickListener
                            startActivity(DeviceFileManagerActivity.forBoundDevice(this@DeviceInformationActivity, target))
                        }
                        // The danger card shows only when a removal target can be derived for this
                        // device and account epoch.
                        binding.dangerCard.isVisible = DeviceAccountRemovalTarget.from(
                            device = device,
                            accountEpoch = target.accountEpoch,
                        ) != null
                        binding.tvResetDeviceTitle.setText(R.string.dd_reset_device)
                        binding.tvResetDeviceDescription.setText(R.string.device_review_unbind_desc)
                        binding.btnResetDevice.setOnClickListener {
                            FigDialog.Builder(this@DeviceInformationActivity)
                                .setTitle(R.string.dd_reset_device)
                                .setMessage(R.string.dd_remove_desc)
                                .setPrimaryAction(R.string.dd_remove_action) {
                                    // The device is resolved again after the user confirms; if it
                                    // has vanished meanwhile, nothing starts.
                                    currentDevice(target, manager)?.let { summary ->
                                        DeviceAccountRemovalActivity.start(
                                            context = this@DeviceInformationActivity,
                                            device = summary,
                                            accountEpoch = target.accountEpoch,
                                        )
                                    }
                                }
                                .setSecondaryAction(R.string.cancel)
                                .build()
                                .show()
                        }
                    } else {
                        // Other models get feature rows and the reset action from their type's
                        // feature set.
                        renderBoundActions(binding, target, device, manager)
                    }
                }
            }
        }
        ActivityInjector.onActivityPostCreated(this)
    }

    /**
     * Resolves the target against the latest bound devices. The account generation is passed only
     * while the gate is OPEN, so a closed gate or a removed device yields null.
     */
    private fun currentDevice(
        target: BoundDeviceDetailsTarget,
        manager: BleDeviceManager,
    ): BoundDeviceSummary? {
        val epochSnapshot = AccountEpochGates.get(this).snapshot()
        return target.resolve(
            manager.boundDevicesState.value,
            openAccountEpoch = epochSnapshot.generation?.takeIf {
                epochSnapshot.state == AccountEpochGate.State.OPEN
            },
        )
    }

    /**
     * True only when the target resolves for reading and its ref equals the active ref. A device
     * without a ref never counts.
     */
    private fun isCurrentReadTarget(
        target: BoundDeviceDetailsTarget,
        manager: BleDeviceManager,
    ): Boolean {
        val epochSnapshot = AccountEpochGates.get(this).snapshot()
        val device = target.resolveForRead(
            manager.boundDevicesState.value,
            openAccountEpoch = epochSnapshot.generation?.takeIf {
                epochSnapshot.state == AccountEpochGate.State.OPEN
            },
            lastConfirmed = manager.boundDevices.value,
        ) ?: return false
        return device.ref != null && device.ref == manager.activeDeviceRef.value
    }

    /**
     * Hands the live session, active ref, connection and switch states to verifiedControlSession,
     * which returns a session usable for reset or null.
     */
    private fun verifiedSession(
        target: BoundDeviceDetailsTarget,
        manager: BleDeviceManager,
    ): DeviceSession? {
        val epochSnapshot = AccountEpochGates.get(this).snapshot()
        return target.verifiedControlSession(
            manager.boundDevicesState.value,
            openAccountEpoch = epochSnapshot.generation?.takeIf {
                epochSnapshot.state == AccountEpochGate.State.OPEN
            },
            session = manager.currentDeviceControlSession(),
            active = manager.activeDeviceRef.value,
            connection = manager.connectionState.value,
            switching = manager.switchState.value,
        )
    }

    /**
     * Without a ref this returns early, and the sections stay hidden from renderDeviceInformation.
     */
    private fun renderBoundActions(
        binding: ActivityDeviceSettingsBinding,
        target: BoundDeviceDetailsTarget,
        device: BoundDeviceSummary,
        manager: BleDeviceManager,
    ) {
        val ref = device.ref ?: return
        val features = DeviceSettingsFeaturesRegistry.featuresFor(ref.type)
        // The file manager row needs file-management support and the device being active now. The
        // automatic import row needs only the support.
        val supportsFileManagement = features.fileManagement && isCurrentReadTarget(target, manager)
        val visibleFeatureRows = setOfNotNull(
            binding.btnDeviceFileManager.takeIf { supportsFileManagement },
            binding.automaticImportRow.takeIf { features.fileManagement },
            binding.btnDeviceGuide.takeIf { features.deviceGuide },
        )
        (binding.btnDeviceFileManager.parent as ViewGroup).children.forEach { child ->
            child.isVisible = child in visibleFeatureRows
        }
        // The section title and card appear only when at least one row is visible.
        binding.featureSectionTitle.isVisible = visibleFeatureRows.any()
        binding.featureCard.isVisible = visibleFeatureRows.any()
        // Example: with file management, a guide and the device active, both dividers show. If the
        // device is not active, the files row and its divider hide, while the import row and its
        // divider before the guide stay.
        binding.dividerFeatureAfterFiles.isVisible = supportsFileManagement &&
            (features.fileManagement || features.deviceGuide)
        binding.dividerFeatureAfterAutomaticImport.isVisible = features.fileManagement &&
            features.deviceGuide
        // The file status texts, badge and progress stay hidden here, as does the automatic import
        // state.
        binding.tvDeviceFilesPrimary.isGone = true
        binding.tvDeviceFilesSecondary.isGone = true
        binding.tvDeviceFilesBadge.isGone = true
        binding.deviceFilesProgress.isGone = true
        binding.tvAutomaticImportTitle.setText(R.string.recording_import_settings)
        binding.tvAutomaticImportState.isGone = true

        binding.btnDeviceFileManager.setOnClickListener {
            // The active check repeats at tap time, because the active device may have changed
            // since rendering.
            if (isCurrentReadTarget(target, manager)) {
                startActivity(DeviceFileManagerActivity.forCurrentDevice(this, target))
            }
        }
        // Opens the retention settings only while the target still resolves.
        binding.automaticImportRow.setOnClickListener {
            currentDevice(target, manager)?.let {
                startActivity(DeviceRecordingRetentionActivity.forBoundDevice(this, target))
            }
        }
        binding.btnDeviceGuide.setOnClickListener {
            currentDevice(target, manager)?.ref?.type?.let {
                DeviceGuideActivity.start(context = this, deviceType = it)
            }
        }
        // The danger card and reset button appear only for types with destructive reset.
        binding.dangerCard.isVisible = features.destructiveReset
        binding.btnResetDevice.isVisible = features.destructiveReset
        binding.tvResetDeviceTitle.setText(R.string.dd_reset_device)
        binding.tvResetDeviceDescription.setText(R.string.device_review_reset_desc)
        // The unbind row stays hidden; its listener still routes to account removal.
        binding.btnUnbindDevice.isGone = true
        binding.tvUnbindDeviceTitle.setText(R.string.dd_remove_action)
        binding.dividerUnbindDevice.isGone = true
        binding.btnUnbindDevice.setOnClickListener {
            removeFromAccount(target, manager)
        }
        binding.btnResetDevice.setOnClickListener {
            // A reset needs a resolved device. With a verified control session, the settings
            // screen opens in reset mode with that session. Otherwise an offline notice offers to
            // reconnect or to remove the device from the account.
            currentDevice(target, manager) ?: return@setOnClickListener
            val controlReadySession = verifiedSession(target, manager)
            if (controlReadySession != null) {
                startActivity(DeviceSettingsActivity.forBoundReset(this, target, controlReadySession))
            } else {
                DeviceResetSheets.showOfflineNotice(
                    context = this,
                    onReconnect = { connectForReset(target, manager) },
                    onRemoveFromAccount = { removeFromAccount(target, manager) },
                )
            }
        }
    }

    /**
     * Opens account removal for the freshly resolved device, and does nothing when the target no
     * longer resolves.
     */
    private fun removeFromAccount(
        target: BoundDeviceDetailsTarget,
        manager: BleDeviceManager,
    ) {
        currentDevice(target, manager)?.let { summary ->
            DeviceAccountRemovalActivity.start(
                context = this,
                device = summary,
                accountEpoch = target.accountEpoch,
            )
        }
    }

    /**
     * Asks the user to confirm switching to this device, then connects. Nothing is asked if the
     * target no longer resolves.
     */
    private fun connectForReset(
        target: BoundDeviceDetailsTarget,
        manager: BleDeviceManager,
    ) {
        val ref = currentDevice(target, manager)?.ref ?: return
        switchConfirmation.request(ref) {
            performResetConnection(target, manager)
        }
    }

    private fun performResetConnection(
        target: BoundDeviceDetailsTarget,
        manager: BleDeviceManager,
    ) {
        // The ref is taken now and compared again inside the coroutine, so a changed or vanished
        // target cancels the switch.
        val ref = currentDevice(target, manager)?.ref ?: return
        lifecycleScope.launch {
            if (currentDevice(target, manager)?.ref != ref) return@launch
            val outcome = manager.switchActiveDevice(ref)
            // switchActiveDevice suspends, so when it returns the screen may be finishing or the
            // device gone; in that case the outcome is dropped.
            if (isFinishing || isDestroyed || currentDevice(target, manager) == null) return@launch
            // Success and AlreadyActive show nothing here. Blocked and unavailable targets show a
            // 3-second toast, an account change closes the screen, and a failure shows the
            // switch-failure UI, whose retry restarts the confirmation.
            when (outcome) {
                is DeviceSwitchOutcome.Success,
                is DeviceSwitchOutcome.AlreadyActive,
                -> Unit
                is DeviceSwitchOutcome.Blocked -> ToastHelper.showMessage(
                    this@DeviceInformationActivity,
                    getString(userMessageRes(outcome.reasons)),
                    3000L,
                )
                DeviceSwitchOutcome.TargetUnavailable -> ToastHelper.showMessage(
                    this@DeviceInformationActivity,
                    getString(R.string.device_switch_target_unavailable),
                    3000L,
                )
                DeviceSwitchOutcome.AccountChanged -> finish()
                is DeviceSwitchOutcome.Failed -> showDeviceSwitchFailure(
                    owner = this@DeviceInformationActivity,
                    context = this@DeviceInformationActivity,
                    manager = manager,
                    failure = outcome,
                    accountEpoch = target.accountEpoch,
                    onRetry = { connectForReset(target, manager) },
                    onSelected = {},
                )
            }
        }
    }

    /**
     * Each lifecycle override wraps its super call in the matching ActivityInjector pre and post
     * hooks.
     */
    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this)
        super.onDestroy()
        ActivityInjector.onActivityPostDestroyed(this)
    }

    override fun onPause() {
        ActivityInjector.onActivityPrePaused(this)
        super.onPause()
        ActivityInjector.onActivityPostPaused(this)
    }

    override fun onRestart() {
        ActivityInjector.onActivityPreRestarted(this)
        super.onRestart()
        ActivityInjector.onActivityPostRestarted(this)
    }

    override fun onResume() {
        ActivityInjector.onActivityPreResumed(this)
        super.onResume()
        ActivityInjector.onActivityPostResumed(this)
    }

    override fun onStart() {
        ActivityInjector.onActivityPreStarted(this)
        super.onStart()
        ActivityInjector.onActivityPostStarted(this)
    }

    override fun onStop() {
        ActivityInjector.onActivityPreStopped(this)
        super.onStop()
        ActivityInjector.onActivityPostStopped(this)
    }

    companion object {
        /**
         * Extra keys carrying the target; intent and target() must use the same keys.
         */
        private const val EPOCH = "device_information.epoch"
        private const val ID = "device_information.id"
        private const val TYPE = "device_information.type"
        private const val MAC = "device_information.mac"

        fun intent(
            context: Context,
            target: BoundDeviceDetailsTarget,
        ): Intent {
            return Intent(context, DeviceInformationActivity::class.java).apply {
                putExtra(EPOCH, target.accountEpoch)
                // A null device id is left out, and target() reads the missing extra back as null.
                target.deviceId?.let { putExtra(ID, it) }
                putExtra(TYPE, target.rawDeviceType)
                putExtra(MAC, target.normalizedMac)
            }
        }

        private fun Intent.target(): BoundDeviceDetailsTarget? {
            // Epoch and type must be present and the MAC non-blank; otherwise onCreate finishes.
            if (!hasExtra(EPOCH) || !hasExtra(TYPE)) return null
            val mac = getStringExtra(MAC)?.takeIf { it.isNotBlank() } ?: return null
            return BoundDeviceDetailsTarget(
                accountEpoch = getLongExtra(EPOCH, -1L),
                deviceId = getIntExtra(ID, -1).takeIf { it > 0 },
                rawDeviceType = getIntExtra(TYPE, -1),
                normalizedMac = mac,
            )
        }
    }
}
