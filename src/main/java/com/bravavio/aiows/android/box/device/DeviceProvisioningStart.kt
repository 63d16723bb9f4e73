/*
 * Result of asking whether provisioning may start; Blocked carries the busy reasons.
 */
package com.bravavio.aiows.android.box.device

sealed interface DeviceProvisioningStart {
    data object Allowed : DeviceProvisioningStart

    data class Blocked(
        val reasons: Set<DeviceSwitchBusyReason>,
    ) : DeviceProvisioningStart
}
