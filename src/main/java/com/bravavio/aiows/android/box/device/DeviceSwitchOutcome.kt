/*
 * Models each result a device switch request can end in; some results carry the device involved or
 * the busy reasons.
 */
package com.bravavio.aiows.android.box.device

/**
 * Result of a device switch request.
 */
sealed interface DeviceSwitchOutcome {
    data object AccountChanged : DeviceSwitchOutcome
    data object TargetUnavailable : DeviceSwitchOutcome
    data class AlreadyActive(val active: DeviceRef) : DeviceSwitchOutcome
    data class Blocked(val reasons: Set<DeviceSwitchBusyReason>) : DeviceSwitchOutcome
    data class Success(val active: DeviceRef) : DeviceSwitchOutcome
    /**
     * The original device may be null, and localPrerequisite defaults to null.
     */
    data class Failed(
        val target: DeviceRef,
        val original: DeviceRef?,
        val localPrerequisite: BleReconnectAction? = null,
    ) : DeviceSwitchOutcome
}
