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

fun ActivityDeviceSettingsBinding.renderDeviceInformation(
    device: BoundDeviceSummary,
    @StringRes statusRes: Int
) {
    val ref = device.ref
    val type = ref?.type ?: DeviceType.UNKNOWN
    val profile = DeviceUiProfileRegistry.profileFor(type)
    renderDeviceArtwork(ivDeviceProduct, profile.artwork, R.drawable.img_dd_device_product)
    tvDeviceName.setText(productNameRes(profile, device.model))
    tvDeviceConnection.setText(statusRes)
    deviceStatusDot.bindDeviceHeaderConnection(statusRes == R.string.device_connection_connected)
    tvDeviceBattery.setText(R.string.dd_battery_unknown)
    tvDeviceCurrentMode.isGone = true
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
    // Returns quietly when no details target can be built for this device.
    val target = BoundDeviceDetailsTarget.of(entryEpoch, device) ?: return
    val snapshot = AccountEpochGates.get(context).snapshot()
    val current = manager.boundDevicesState.value
    // The generation only counts while the account gate is open.
    val epoch = snapshot.generation.takeIf { snapshot.state == AccountEpochGate.State.OPEN }
    // The device is checked against the current bound list, so a stale entry opens nothing.
    val live = target.resolve(current, epoch) ?: return
    // Devices that cannot be connected, or have no ref, get a toast instead of a screen.
    if (!live.connectable || live.ref == null) {
        ToastHelper.showMessage(context, context.getString(R.string.device_not_supported_yet), 2500L)
        return
    }
    // The active device opens the full settings screen; any other bound device opens the
    // information-only screen.
    context.startActivity(
        if (live.ref == manager.activeDeviceRef.value)
            Intent(context, DeviceSettingsActivity::class.java)
        else DeviceInformationActivity.intent(context, target)
    )
}
