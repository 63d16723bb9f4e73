/*
 * Chooses which bound device to restore as active, working through a fixed priority: forced
 * selection, a server pointer preferred at login, the local match, then the server pointer, then a
 * single connectable device. Each path returns exactly one ActiveDeviceRecoveryDecision, and every
 * index refers to the devices list.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.device.ActiveDeviceRecoveryDecision.AwaitExplicitSelection

object ActiveDeviceRecoveryPolicy {
    fun decide(
        localMatchIndex: Int?,
        hasLocalDevice: Boolean,
        requiresExplicitSelection: Boolean,
        serverResumeDeviceId: Int?,
        devices: List<BoundDeviceSummary>,
        preferServerOnLogin: Boolean = false,
    ): ActiveDeviceRecoveryDecision {
        // An explicit-selection requirement overrides all other inputs, even a valid local match.
        if (requiresExplicitSelection) {
            return ActiveDeviceRecoveryDecision.AwaitExplicitSelection(
                ActiveDeviceRecoveryDecision.AwaitExplicitSelection.Reason.CURRENT_DEVICE_REMOVED,
            )
        }
        // At login the server pointer beats the local match, but only when exactly one device has
        // that id and it is connectable; otherwise evaluation falls through.
        serverResumeDeviceId
            ?.takeIf { preferServerOnLogin }
            ?.let { deviceId -> devices.indexedSingleOrNull { it.deviceId == deviceId } }
            ?.takeIf { (_, device) -> device.connectable }
            ?.let { (index, _) ->
                return ActiveDeviceRecoveryDecision.RestoreServerPointer(index)
            }

        // A local match with a pending account unbind is not restored, so the user must choose.
        if (localMatchIndex != null && devices[localMatchIndex].accountUnbindPending) {
            return ActiveDeviceRecoveryDecision.AwaitExplicitSelection(
                ActiveDeviceRecoveryDecision.AwaitExplicitSelection.Reason.NO_CONNECTABLE_DEVICE,
            )
        }
        localMatchIndex?.let {
            require(it in devices.indices) { "localMatchIndex out of range" }
            return ActiveDeviceRecoveryDecision.RestoreLocal(it)
        }
        // A local device with no match in the list is reconciled rather than replaced by a server
        // choice.
        if (hasLocalDevice) return ActiveDeviceRecoveryDecision.ReconcileMissingLocal
        if (devices.isEmpty()) return ActiveDeviceRecoveryDecision.NoBoundDevice
        // With a server pointer present the result is settled here: a unique connectable match is
        // restored, while no match, duplicates or a non-connectable match give POINTER_INVALID.
        serverResumeDeviceId?.let { resumeId ->
            val match = devices.indexedSingleOrNull { it.deviceId == resumeId }
            return match?.takeIf { it.second.connectable }?.let {
                ActiveDeviceRecoveryDecision.RestoreServerPointer(it.first)
            } ?: AwaitExplicitSelection(AwaitExplicitSelection.Reason.POINTER_INVALID)
        }
        // Example: [A not connectable, B connectable] gives RestoreOnlyDevice(1); two connectable
        // devices give MULTIPLE_WITHOUT_POINTER, none give NO_CONNECTABLE_DEVICE.
        val connectable = devices.withIndex().filter { it.value.connectable }
        val only = connectable.singleOrNull()
        if (only != null) return ActiveDeviceRecoveryDecision.RestoreOnlyDevice(only.index)
        val reason = if (connectable.isEmpty()) {
            AwaitExplicitSelection.Reason.NO_CONNECTABLE_DEVICE
        } else {
            AwaitExplicitSelection.Reason.MULTIPLE_WITHOUT_POINTER
        }
        return ActiveDeviceRecoveryDecision.AwaitExplicitSelection(reason)
    }

    /**
     * Returns the index paired with the device, or null when zero or several devices match.
     */
    private fun List<BoundDeviceSummary>.indexedSingleOrNull(
        predicate: (BoundDeviceSummary) -> Boolean,
    ): Pair<Int, BoundDeviceSummary>? {
        val matches = mapIndexed { index, item -> index to item }.filter { (_, item) -> predicate(item) }
        return matches.singleOrNull()
    }
}
