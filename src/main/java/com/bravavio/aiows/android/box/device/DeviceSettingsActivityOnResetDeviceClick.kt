/*
 * Click callback that opens scoped account removal on the held activity when invoked.
 */
package com.bravavio.aiows.android.box.device

internal class DeviceSettingsActivityOnResetDeviceClick(private val receiver: DeviceSettingsActivity) : () -> Unit {
    override fun invoke() {
        receiver.openScopedAccountRemoval()
    }

}
