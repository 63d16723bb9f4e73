/*
 * Outcomes returned by ActiveDeviceRecoveryPolicy.decide; the Restore variants carry an index into
 * the device list passed to decide.
 */
package com.bravavio.aiows.android.box.device

sealed interface ActiveDeviceRecoveryDecision {
    data class RestoreLocal(val index: Int) : ActiveDeviceRecoveryDecision

    data class RestoreServerPointer(val index: Int) : ActiveDeviceRecoveryDecision

    data class RestoreOnlyDevice(val index: Int) : ActiveDeviceRecoveryDecision

    data object ReconcileMissingLocal : ActiveDeviceRecoveryDecision

    data object NoBoundDevice : ActiveDeviceRecoveryDecision

    data class AwaitExplicitSelection(
        val reason: Reason,
    ) : ActiveDeviceRecoveryDecision {
        /**
         * NO_CONNECTABLE_DEVICE is also used when the local match has a pending account unbind,
         * not only when no device is connectable.
         */
        enum class Reason {
            CURRENT_DEVICE_REMOVED,
            MULTIPLE_WITHOUT_POINTER,
            POINTER_INVALID,
            NO_CONNECTABLE_DEVICE,
        }
    }
}
