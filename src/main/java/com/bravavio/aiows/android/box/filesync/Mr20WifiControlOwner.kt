/*
 * Records the account epoch, device MAC and binding a Wi-Fi control owner was created for, and
 * tests whether that owner still holds.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType

internal data class Mr20WifiControlOwner(
    val accountEpoch: Long,
    val deviceMac: String,
    val bindingId: Int
) {
    /**
     * A binding id of zero or below never matches, and MACs compare case-insensitively. A null
     * transport is accepted, but a present one must be an MR20 with the same MAC.
     */
    fun matches(
        accountOpen: Boolean,
        currentEpoch: Long,
        active: DeviceRef?,
        currentBindingId: Int?,
        transport: DeviceRef?,
        exclusiveOperation: Boolean
    ): Boolean = bindingId > 0 &&
            accountOpen &&
            accountEpoch == currentEpoch &&
            !exclusiveOperation &&
            active?.let { it.type == DeviceType.MR20 && it.normalizedMac.equals(deviceMac, true) } == true &&
            currentBindingId == bindingId &&
            (transport == null ||
                    transport.type == DeviceType.MR20 &&
                    transport.normalizedMac.equals(deviceMac, true))
}
