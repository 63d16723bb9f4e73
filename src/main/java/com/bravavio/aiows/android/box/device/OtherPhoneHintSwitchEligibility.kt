/*
 * Allows a hint-driven switch when idle, or while restoring the selected device after a failed
 * switch to this same target.
 */
package com.bravavio.aiows.android.box.device

internal object OtherPhoneHintSwitchEligibility {
    fun permits(state: DeviceSwitchState, target: DeviceRef, selected: DeviceRef?): Boolean =
        state == DeviceSwitchState.Idle ||
            (state is DeviceSwitchState.Restoring && state.original == selected && state.failedTarget == target)
}
