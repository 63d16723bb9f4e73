/*
 * Shows a dialog after a device switch fails and wires each button back into the BleDeviceManager.
 * A non-null message from the local prerequisite selects the permission or Bluetooth variant;
 * otherwise the offline variant offers home view, retry and troubleshooting. Clicks re-check the
 * accountEpoch captured at call time, so actions after an account change do nothing. The dialog is
 * bound to the owner's lifecycle by an observer that is added after show and removed on dismiss.
 * In the offline variant, a coroutine looks up an other-phone hint and hands the dialog to
 * watchOtherPhoneHintDialog only if nothing relevant has changed.
 */
package com.bravavio.aiows.android.box.device

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.feedback.FailureFeedback
import com.bravavio.aiows.android.common.utils.ToastHelper

import kotlinx.coroutines.launch

internal fun showDeviceSwitchFailure(
    context: Context,
    owner: LifecycleOwner,
    manager: BleDeviceManager,
    failure: DeviceSwitchOutcome.Failed,
    accountEpoch: Long,
    onRetry: () -> Unit,
    onSelected: () -> Unit,
) {
    lateinit var dialog: FigDialog
    // Closes the dialog when the hosting lifecycle is destroyed.
    val registeredObserver = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            dialog.dismiss()
        }
    }
    // Prerequisites other than the two listed map to null, so such a failure falls through to the
    // offline variant.
    val localAction = failure.localPrerequisite?.let { action ->
        when (action) {
            BleReconnectAction.REQUEST_PERMISSION ->
                R.string.ble_permission_denied_cannot_connect

            BleReconnectAction.REQUEST_BLUETOOTH_ENABLE ->
                R.string.ble_disabled_cannot_connect

            else -> null
        }
    }
    // True only when the account is unchanged and the manager still treats the failed target as
    // active. In that case the title becomes "connection failed" and the retained description is
    // used instead of the switch-failed wording.
    val targetWasRetained = manager.boundDevicesState.value.accountEpoch == accountEpoch &&
        manager.activeDeviceRef.value == failure.target
    // Both variants attach this to a NEVER-dismiss button, so the dialog stays open until an
    // outcome arrives. A Blocked outcome leaves it open with a toast. AccountChanged closes it
    // without calling onSelected. Unlisted outcomes show the target-unavailable toast.
    val selectOffline: () -> Unit = {
        owner.lifecycleScope.launch {
            when (val outcome = manager.selectActiveDeviceOffline(failure, accountEpoch)) {
                is DeviceSwitchOutcome.Success,
                is DeviceSwitchOutcome.AlreadyActive -> {
                    dialog.dismiss()
                    onSelected()
                }

                is DeviceSwitchOutcome.Blocked ->
                    ToastHelper.showMessage(context, outcome.reasons.userMessageRes())

                DeviceSwitchOutcome.AccountChanged -> dialog.dismiss()

                else ->
                    ToastHelper.showMessage(
                        context,
                        R.string.device_switch_target_unavailable,
                    )
            }
        }
    }

    val builder = FigDialog.Builder(context)
        .setTitle(
            if (targetWasRetained) {
                R.string.ble_connection_failed
            } else {
                R.string.device_switch_failed_title
            },
        )

    if (localAction != null) {
        // A permission prerequisite gets an open-settings button; the Bluetooth-off case gets an
        // enable button.
        builder
            .setMessage(
                "${context.getString(localAction)}\n\n${context.getString(R.string.device_switch_local_retry_step)}",
            )
            .setPrimaryAction(
                if (failure.localPrerequisite == BleReconnectAction.REQUEST_PERMISSION) {
                    R.string.oem_guide_open_settings
                } else {
                    R.string.ble_enable_action
                },
                onClick = {
                    // Ignore the click if the account changed since the dialog was shown.
                    if (manager.boundDevicesState.value.accountEpoch == accountEpoch) {
                        val permissionManager = PermissionManager(context)
                        if (failure.localPrerequisite == BleReconnectAction.REQUEST_BLUETOOTH_ENABLE) {
                            permissionManager.requestBluetoothEnable()
                        } else {
                            // Any exception from launching the settings intent is caught and
                            // reported with the permission-denied toast instead of crashing.
                            try {
                                context.startActivity(permissionManager.buildAppSettingsIntent())
                            } catch (_: Exception) {
                                ToastHelper.showMessage(
                                    context,
                                    R.string.ble_permission_denied_cannot_connect,
                                )
                            }
                        }
                    }
                },
            )
            .setSecondaryAction(
                R.string.device_switch_view_home,
                dismissPolicy = FigDialog.DismissPolicy.NEVER,
                onClick = selectOffline,
            )
            .setLinkAction(R.string.cancel) { dialog.dismiss() }
    } else {
        builder
            .setMessage(
                if (targetWasRetained) {
                    R.string.device_switch_retained_offline_desc
                } else {
                    R.string.device_switch_offline_desc
                },
            )
            .setPrimaryAction(
                R.string.device_switch_view_home,
                dismissPolicy = FigDialog.DismissPolicy.NEVER,
                onClick = selectOffline,
            )
            .setSecondaryAction(
                R.string.retry,
                dismissPolicy = FigDialog.DismissPolicy.BEFORE_ACTION,
                onClick = {
                    if (manager.boundDevicesState.value.accountEpoch == accountEpoch) {
                        // BEFORE_ACTION closes the dialog even when the epoch check skips onRetry.
                        onRetry()
                    }
                },
            )
            .setLinkAction(R.string.connect_fail_help) {
                context.startActivity(
                    Intent(context, ConnectTroubleshootActivity::class.java).apply {
                        // A null apiValue is sent as Int.MIN_VALUE, so the extra is always an Int.
                        putExtra("device_type", failure.target.type.apiValue ?: Int.MIN_VALUE)
                        putExtra("connection_help_view_only", true)
                    },
                )
            }
    }
    // The feedback entry needs an Activity and is added only to the offline variant. Its key
    // includes the epoch, so each account session gets its own entry.
    if (localAction == null && context is Activity) {
        builder.setCustomContent(
            FailureFeedback.entry(
                activity = context,
                key = "switch:$accountEpoch",
                page = "device-switch",
                operation = "connect",
                stage = "switch",
                errorCode = "connection_failed",
            ),
        )
    }
    // The dismiss listener is registered before show, so an early dismiss still removes the
    // observer.
    dialog = builder
        .setOnDismissListener {
            owner.lifecycle.removeObserver(registeredObserver)
        }
        .show()
    // Adding the observer after show guarantees dialog is assigned whenever onDestroy runs.
    owner.lifecycle.addObserver(registeredObserver)

    if (localAction == null) {
        // singleOrNull gives null for zero or duplicate matches, and either case skips the hint
        // lookup.
        val targetView = manager.boundDevicesState.value.devices
            .filter { it.ref == failure.target }
            .singleOrNull()
        val expectedDeviceId = targetView?.deviceId
        // The active ref is captured now so the later check can detect a switch made while the
        // fetch was suspended.
        val expectedActiveRef = manager.activeDeviceRef.value
        if (expectedDeviceId != null) {
            // Looks up whether another phone holds the device and, if still relevant, updates the dialog.
            val observationJob = owner.lifecycleScope.launch {
                // A null result ends the job and leaves the dialog unchanged.
                val observation = OtherPhoneConnectionHintClient.fetch(
                    context = context.applicationContext,
                    deviceId = expectedDeviceId,
                ) ?: return@launch
                // The fetch suspends, so everything is re-checked afterwards. The job stops if the
                // dialog was closed, the account or active ref changed, or the switch state no
                // longer permits the hint.
                if (
                    !dialog.isShowing ||
                    manager.boundDevicesState.value.accountEpoch != accountEpoch ||
                    manager.activeDeviceRef.value != expectedActiveRef ||
                    !OtherPhoneHintSwitchEligibility.permits(
                        state = manager.switchState.value,
                        target = failure.target,
                        selected = expectedActiveRef,
                    )
                ) {
                    return@launch
                }
                val session = manager.currentDeviceControlSession()
                // A control session already on the target means it connected meanwhile, so no hint
                // is shown.
                if (session?.ref == failure.target) {
                    return@launch
                }
                // The target must still be bound with both the same deviceId and the same ref.
                val currentTarget = manager.boundDevicesState.value.devices
                    .firstOrNull { it.deviceId == expectedDeviceId && it.ref == failure.target }
                if (currentTarget == null) return@launch
                // The fallback repeats the description chosen at build time, keyed on
                // targetWasRetained.
                watchOtherPhoneHintDialog(
                    context = context,
                    dialog = dialog,
                    manager = manager,
                    deviceId = expectedDeviceId,
                    target = failure.target,
                    epoch = accountEpoch,
                    selected = expectedActiveRef,
                    observation = observation,
                    fallback = context.getString(
                        if (targetWasRetained) {
                            R.string.device_switch_retained_offline_desc
                        } else {
                            R.string.device_switch_offline_desc
                        },
                    ),
                )
            }
            dialog.setOnDismissListener {
                observationJob.cancel()
                owner.lifecycle.removeObserver(registeredObserver)
            }
        }
    }
}
