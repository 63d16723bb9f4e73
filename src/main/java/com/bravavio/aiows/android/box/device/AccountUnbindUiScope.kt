/*
 * Identifies an unbind UI scope; matches compares epoch, device id and normalized MAC, so MAC
 * formatting differences are ignored.
 */
package com.bravavio.aiows.android.box.device

data class AccountUnbindUiScope(
    val epoch: Long,
    val mac: String,
    val deviceId: Int?,
) {
    fun matches(other: AccountUnbindUiScope): Boolean = epoch == other.epoch &&
        deviceId == other.deviceId &&
        DeviceBindingState.normalizeMac(mac) == DeviceBindingState.normalizeMac(other.mac)
}
