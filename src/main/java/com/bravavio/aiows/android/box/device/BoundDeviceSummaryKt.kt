/*
 * Decides whether a local binding record counts as a pending account unbind, and whether it refers
 * to a given card or server device.
 */
@file:JvmName("BoundDeviceSummaryKt")

package com.bravavio.aiows.android.box.device

/**
 * Ids only need to agree when both are known, so local 7 matches server null but not server 8.
 */
fun DeviceBindingState.matchesAccountUnbind(
    mac: String,
    rawDeviceType: Int,
    serverDeviceId: Int?
): Boolean =
    accountUnbindPending &&
        DeviceBindingState.normalizeMac(deviceMac) == DeviceBindingState.normalizeMac(mac) &&
        deviceType.apiValue == rawDeviceType &&
        (deviceId == null || serverDeviceId == null || deviceId == serverDeviceId)

val DeviceBindingState.accountUnbindPending: Boolean
    get() = phase == DeviceBindingPhase.UNBIND_PENDING_SERVER ||
        (phase == DeviceBindingPhase.BLOCKED && desiredState == DeviceBindingDesiredState.UNBOUND)
