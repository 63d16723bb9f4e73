/*
 * Keeps the other-phone hint dialog accurate while its context holds. It shows the hint message,
 * then waits up to the observation's remaining time for any change in four manager state flows
 * that makes current() false. When the wait ends, a dialog that is still showing gets the fallback
 * message if conditions still hold, or is dismissed otherwise.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context

import com.bravavio.aiows.android.common.clientstatus.ClientStatusSync
import com.bravavio.aiows.android.common.dialog.FigDialog

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

internal suspend fun watchOtherPhoneHintDialog(
    context: Context,
    dialog: FigDialog,
    manager: BleDeviceManager,
    deviceId: Int,
    target: DeviceRef,
    epoch: Long,
    selected: DeviceRef?,
    observation: OtherPhoneConnectionHintClient.Observation,
    fallback: String
) {
    // True while the dialog is shown and the account, selection and target device are unchanged.
    fun current(): Boolean =
        dialog.isShowing &&
            PermissionManager(context).isReadyForBle() &&
            ClientStatusSync.currentOwner(context) == observation.owner &&
            manager.boundDevicesState.value.accountEpoch == epoch &&
            manager.activeDeviceRef.value == selected &&
            manager.currentDeviceControlSession()?.ref != target &&
            OtherPhoneHintSwitchEligibility.permits(manager.switchState.value, target, selected) &&
            manager.boundDevicesState.value.devices.any { it.deviceId == deviceId && it.ref == target }

    // Nothing changes if conditions already fail or the hint has expired.
    if (!current() || observation.remainingMillis() <= 0L) return
    dialog.updateMessage(OtherPhoneConnectionHintClient.message(context, observation.hint))
    // Read again after the message update, so the timeout uses the time left at this point.
    val remainingMillis = observation.remainingMillis()
    // combine rechecks current() on each emission from the four flows, and first returns as soon
    // as one check fails.
    withTimeoutOrNull(remainingMillis) {
        combine(
            manager.boundDevicesState,
            manager.activeDeviceRef,
            manager.connectionState,
            manager.switchState
        ) { _, _, _, _ -> current() }
            .first { unchanged -> !unchanged }
    }
    if (!dialog.isShowing) return
    // A timeout with conditions intact shows the fallback, while a broken condition closes the
    // dialog.
    if (current()) dialog.updateMessage(fallback) else dialog.dismiss()
}
