/*
 * Runs the screen that removes a bound recording device from the user's account. It works either
 * on one target read from the launch extras or saved state, or in a choosing mode that first lists
 * the bound devices. The companion's start methods check the device against the current
 * bound-device state before launching. While the screen is started, every emission of the
 * manager's device, removal and connection flows re-renders it. Clicks re-render straight from the
 * flows' current values. A successful removal switches the screen to a done state, and leaving it
 * returns to DeviceManagementActivity.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.common.view.LoadingDialog
import com.bravavio.aiows.android.databinding.ActivityDeviceAccountRemovalBinding
import com.bravavio.aiows.android.databinding.ItemBoundDeviceBinding
import com.bravavio.aiows.android.databinding.ItemDdRiskBinding
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class DeviceAccountRemovalActivity : BaseActivity() {

    /**
     * Device being removed; null while the user is still choosing one from the list.
     */
    private var target: DeviceAccountRemovalTarget? = null

    /**
     * Set once render sees a REMOVED status for the target and never cleared, so the done state
     * survives later emissions and recreation.
     */
    private var removed: Boolean = false

    /**
     * Read only from the restored bundle. When set, a missing target is allowed and back returns
     * to the list instead of closing.
     */
    private var choosingDevice: Boolean = false

    /**
     * Copied from the removal state and used by returnAfterRemoval to decide where to go.
     */
    private var removedActiveDevice: Boolean = false

    /**
     * Non-null only while a removing dialog is showing; render uses this to avoid stacking a
     * second dialog.
     */
    private var loadingDialog: LoadingDialog? = null

    private lateinit var binding: ActivityDeviceAccountRemovalBinding

    private lateinit var manager: BleDeviceManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the intent extras, since onSaveInstanceState writes the target
        // under the same keys that toBundle uses for the launch extras.
        val restoredState = savedInstanceState ?: intent.extras
        target = targetFrom(restoredState)
        removed = restoredState?.getBoolean(STATE_REMOVED) == true
        removedActiveDevice = restoredState?.getBoolean(STATE_REMOVED_ACTIVE) == true
        choosingDevice = restoredState?.getBoolean(STATE_CHOOSING) == true
        manager = BleDeviceManager.getInstance(this)
        binding = ActivityDeviceAccountRemovalBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Without a valid target the screen has nothing to show unless it is in choosing mode.
        if (target == null && !choosingDevice) {
            finish()
            return
        }

        // Base paddings are captured once so each insets dispatch adds to the layout values rather
        // than to the padding added last time.
        val toolbarTopPadding = binding.toolbar.paddingTop
        val scrollBottomPadding = binding.removalScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = toolbarTopPadding + systemBars.top)
            binding.removalScroll.updatePadding(bottom = scrollBottomPadding + systemBars.bottom)
            insets
        }

        bindRiskList()
        binding.backBtn.setOnClickListener { handleBack() }
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBack()
                }
            }
        )
        // The whole row toggles the checkbox. The explicit render is needed because no flow emits
        // on a checkbox change, and the action button's enabled state depends on it.
        binding.removalConfirmRow.setOnClickListener {
            binding.removalCheckbox.isChecked = !binding.removalCheckbox.isChecked
            render(manager.boundDevicesState.value, manager.accountRemovalState.value)
        }
        // Disabled until the first render has checked the confirmation and the removal state.
        binding.removalAction.isEnabled = false
        binding.removalAction.setOnClickListener {
            val currentTarget = target ?: return@setOnClickListener
            // Guards the click as well as the enabled state, so an unconfirmed tap never starts a
            // removal.
            if (binding.removalCheckbox.isChecked) {
                manager.forceUnbind(currentTarget)
            }
        }
        binding.removalDoneAction.setOnClickListener { returnAfterRemoval() }

        lifecycleScope.launch {
            // Collection stops when the activity stops and restarts on start, so nothing renders
            // while the screen is hidden.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                combine(
                    manager.boundDevicesState,
                    manager.accountRemovalState,
                    manager.connectionState
                ) { devicesState, removalState, _ ->
                    devicesState to removalState
                }.collect { (devicesState, removalState) ->
                    render(devicesState, removalState)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Asks for a fresh bound-device list on each resume; the result arrives through
        // boundDevicesState.
        manager.getPairedDevice()
    }

    override fun onPause() {
        // The dialog is tied to this window. If the removal is still running after pause, the next
        // render shows it again because the field is null.
        dismissLoadingDialog()
        super.onPause()
    }

    override fun onDestroy() {
        dismissLoadingDialog()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        target?.let { outState.putAll(toBundle(it)) }
        outState.putBoolean(STATE_REMOVED, removed)
        outState.putBoolean(STATE_REMOVED_ACTIVE, removedActiveDevice)
        outState.putBoolean(STATE_CHOOSING, choosingDevice)
        super.onSaveInstanceState(outState)
    }

    /**
     * Computes all visibility and enabled states from the two inputs plus the checkbox and the
     * sticky flags, so calling it again with the same values is harmless.
     */
    private fun render(
        devicesState: BoundDevicesState,
        removalState: DeviceAccountRemovalState?,
    ) {
        val currentTarget = target
        // The target carries the account epoch it was made for. A different epoch in the device
        // state means the account changed, so the screen closes rather than acting on an old
        // binding. The check is skipped while no target is chosen.
        if (currentTarget != null && currentTarget.accountEpoch != devicesState.accountEpoch) {
            finish()
            return
        }

        // Only a removal state for the current target drives this screen; a removal of
        // another device that is still running blocks the action instead.
        val currentRemovalState = removalState?.takeIf { it.target == currentTarget }
        if (currentRemovalState?.status == DeviceAccountRemovalState.Status.REMOVED) {
            removed = true
            removedActiveDevice = currentRemovalState.removedActiveDevice
        }

        val isRemoving = currentRemovalState?.status == DeviceAccountRemovalState.Status.REMOVING
        // True when another device's removal is running; that disables the action and shows the
        // busy message.
        val staleRemovalInProgress =
            currentRemovalState == null &&
                removalState?.status == DeviceAccountRemovalState.Status.REMOVING

        binding.removalSelectionContainer.isVisible = currentTarget == null
        binding.removalRiskContainer.isVisible = currentTarget != null && !removed
        binding.removalDoneContainer.isVisible = removed
        // Only the toolbar button is hidden. System back still goes through handleBack, which
        // leaves through returnAfterRemoval.
        binding.backBtn.isVisible = !removed

        if (currentTarget == null) {
            renderChoices(devicesState)
            return
        }

        val profile = DeviceUiProfileRegistry.profileFor(currentTarget.ref.type)
        val deviceModel = manager.deviceModelFor(
            currentTarget.ref.type,
            currentTarget.ref.normalizedMac
        )
        binding.removalTargetLabel.text = getString(
            R.string.device_remove_target_fmt,
            getString(profile.productNameRes(deviceModel)),
            currentTarget.ref.normalizedMac
        )
        binding.removalConfirmRow.isEnabled = !isRemoving
        binding.removalAction.isEnabled =
            !isRemoving &&
                !staleRemovalInProgress &&
                binding.removalCheckbox.isChecked
        binding.removalError.isVisible =
            staleRemovalInProgress ||
                currentRemovalState?.status == DeviceAccountRemovalState.Status.FAILED
        // Set first so that an errorRes from the target's own state, applied next, takes
        // precedence. That state is null whenever this branch runs.
        if (staleRemovalInProgress) {
            binding.removalError.setText(R.string.device_remove_busy)
        }
        // The error view is visible only for the busy case or FAILED, so an errorRes carried with
        // another status stays hidden.
        currentRemovalState?.errorRes?.let(binding.removalError::setText)
        if (isRemoving && loadingDialog == null) {
            loadingDialog = LoadingDialog.show(this, getString(R.string.dd_removing))
        }
        if (!isRemoving) {
            dismissLoadingDialog()
        }
    }

    private fun renderChoices(devicesState: BoundDevicesState) {
        // The list is rebuilt from scratch on every render, so repeated emissions do not duplicate
        // rows.
        binding.removalDeviceList.removeAllViews()
        // Summaries that cannot form a removal target are dropped and never offered.
        val choices = devicesState.devices.mapNotNull { summary ->
            DeviceAccountRemovalTarget.from(summary, devicesState.accountEpoch)?.let {
                summary to it
            }
        }
        binding.removalSelectionEmpty.isVisible = choices.isEmpty()
        // Shown only when the list is empty. A Ready state means there really are no devices,
        // while any other state is reported as a load failure.
        binding.removalSelectionEmpty.setText(
            if (devicesState is BoundDevicesState.Ready) {
                R.string.device_remove_empty
            } else {
                R.string.my_devices_load_failed
            }
        )
        for ((summary, choiceTarget) in choices) {
            val itemBinding = ItemBoundDeviceBinding.inflate(
                layoutInflater,
                binding.removalDeviceList,
                false
            )
            itemBinding.name.setText(summary.displayNameRes)
            itemBinding.mac.text = summary.fullMac
            itemBinding.status.setText(R.string.dd_remove_action)
            itemBinding.action.isVisible = false
            renderDeviceArtwork(
                itemBinding.artwork,
                DeviceUiProfileRegistry.profileFor(choiceTarget.ref.type).artwork,
                R.drawable.device_artwork_hera_card
            )
            // Choosing a row clears the checkbox, so a confirmation given for an earlier device
            // never carries over, then renders the risk view and scrolls it to the top.
            itemBinding.root.setOnClickListener {
                target = choiceTarget
                binding.removalCheckbox.isChecked = false
                render(manager.boundDevicesState.value, manager.accountRemovalState.value)
                binding.removalScroll.scrollTo(0, 0)
            }
            binding.removalDeviceList.addView(itemBinding.root)
        }
    }

    private fun bindRiskList() {
        val items = listOf(
            R.string.dd_remove_risk_1,
            R.string.dd_remove_risk_2,
            R.string.dd_remove_risk_3,
            R.string.dd_remove_risk_4,
            R.string.device_membership_unbind_notice
        )
        items.forEachIndexed { index, textRes ->
            val itemBinding = ItemDdRiskBinding.inflate(
                LayoutInflater.from(this),
                binding.removalRiskList,
                false
            )
            itemBinding.riskText.setText(textRes)
            // No divider is drawn under the last risk item.
            itemBinding.riskDivider.isVisible = index != items.lastIndex
            binding.removalRiskList.addView(itemBinding.root)
        }
    }

    private fun handleBack() {
        when {
            removed -> returnAfterRemoval()
            // In choosing mode, back from a chosen device returns to the list instead of closing
            // the screen.
            choosingDevice && target != null -> {
                // Go back to the device selection list.
                target = null
                dismissLoadingDialog()
                render(manager.boundDevicesState.value, manager.accountRemovalState.value)
            }
            else -> finish()
        }
    }

    private fun returnAfterRemoval() {
        // Uses the unbind entry of the management screen when no device is active and either the
        // active device was the one removed or a loaded list is now empty. Otherwise it reuses the
        // existing management screen: CLEAR_TOP removes activities stacked above it, and
        // SINGLE_TOP delivers to that instance instead of creating a new one.
        startActivity(
            if (
                manager.activeDeviceRef.value == null &&
                (
                    removedActiveDevice ||
                        (
                            manager.boundDevicesState.value is BoundDevicesState.Ready &&
                                (
                                    manager.boundDevicesState.value as BoundDevicesState.Ready
                                ).devices.isEmpty()
                        )
                    )
            ) {
                DeviceManagementActivity.intentAfterUnbind(this)
            } else {
                Intent(this, DeviceManagementActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
        )
        finish()
    }

    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    companion object {

        private const val EXTRA_MAC = "removal_mac"

        private const val EXTRA_TYPE = "removal_type"

        private const val EXTRA_ID = "removal_device_id"

        private const val EXTRA_EPOCH = "removal_account_epoch"

        private const val STATE_REMOVED = "device_removed"

        private const val STATE_REMOVED_ACTIVE = "removed_active_device"

        private const val STATE_CHOOSING = "choose_removal_device"

        /**
         * Entry point for the currently active device. If that device is not in the current list,
         * it shows a three-second toast and requests a refresh instead of opening the screen.
         */
        fun start(context: Context) {
            val manager = BleDeviceManager.getInstance(context)
            val devicesState = manager.boundDevicesState.value
            val active = devicesState.devices
                .firstOrNull { it.ref == manager.activeDeviceRef.value }
            if (active == null) {
                ToastHelper.showMessage(
                    context,
                    context.getString(R.string.device_remove_binding_changed),
                    3000L
                )
                manager.getPairedDevice()
                return
            }
            start(context, active, devicesState.accountEpoch)
        }

        fun start(
            context: Context,
            device: BoundDeviceSummary,
            accountEpoch: Long,
        ) {
            val manager = BleDeviceManager.getInstance(context)
            // The gate's generation is passed only while its state is OPEN, and null otherwise.
            val accountScope = AccountEpochGates.get(context).snapshot()
            val details = BoundDeviceDetailsTarget.of(accountEpoch, device)
            // The device is checked against the latest bound-device state. If resolving or
            // building the target gives null, the binding has changed, so the user gets a toast
            // and the screen does not open.
            val current = details?.resolve(
                manager.boundDevicesState.value,
                accountScope.generation.takeIf { accountScope.state == AccountEpochGate.State.OPEN },
            )
            val target = current?.let {
                DeviceAccountRemovalTarget.from(it, accountEpoch)
            }
            if (target == null) {
                ToastHelper.showMessage(
                    context,
                    context.getString(R.string.device_remove_binding_changed),
                    3000L
                )
                return
            }
            context.startActivity(
                Intent(context, DeviceAccountRemovalActivity::class.java).putExtras(toBundle(target))
            )
        }

        private fun toBundle(target: DeviceAccountRemovalTarget): Bundle =
            Bundle().apply {
                putString(EXTRA_MAC, target.ref.normalizedMac)
                // Throws if the device type has no API value, because the bundle stores only that
                // integer.
                putInt(EXTRA_TYPE, requireNotNull(target.ref.type.apiValue))
                putInt(EXTRA_ID, target.deviceId)
                putLong(EXTRA_EPOCH, target.accountEpoch)
            }

        /**
         * Rebuilds a target only if every field is usable: a non-blank MAC, a recording device
         * type, a positive ID and an epoch key. For example, a missing ID reads as -1 and yields
         * null.
         */
        private fun targetFrom(bundle: Bundle?): DeviceAccountRemovalTarget? {
            bundle ?: return null
            val mac = bundle.getString(EXTRA_MAC)?.takeIf { it.isNotBlank() } ?: return null
            val type = DeviceType.fromApiValue(bundle.getInt(EXTRA_TYPE, -1))
            val deviceId = bundle.getInt(EXTRA_ID, -1)
            if (!type.isRecordingDevice || deviceId <= 0) return null
            // Checked separately because getLong returns 0 for a missing key, and 0 would not be
            // told apart from a real epoch.
            if (!bundle.containsKey(EXTRA_EPOCH)) return null
            return DeviceAccountRemovalTarget(
                DeviceRef(mac, type),
                deviceId,
                bundle.getLong(EXTRA_EPOCH)
            )
        }
    }
}
