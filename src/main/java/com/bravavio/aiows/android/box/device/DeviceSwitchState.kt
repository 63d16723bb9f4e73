/*
 * Phases of a device switch: idle, disconnecting, connecting, or restoring the original device
 * after the target failed.
 */
package com.bravavio.aiows.android.box.device

sealed interface DeviceSwitchState {
    data object Idle : DeviceSwitchState

    data class Disconnecting(
        val from: DeviceRef?,
        val to: DeviceRef,
    ) : DeviceSwitchState

    data class Connecting(
        val from: DeviceRef?,
        val to: DeviceRef,
    ) : DeviceSwitchState

    data class Restoring(
        val original: DeviceRef,
        val failedTarget: DeviceRef,
    ) : DeviceSwitchState
}
