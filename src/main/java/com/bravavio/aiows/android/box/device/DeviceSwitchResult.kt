/*
 * Outcome of a switch request: started, already on the target, blocked by busy reasons, or refused
 * while another switch runs.
 */
package com.bravavio.aiows.android.box.device

sealed class DeviceSwitchResult {
    data class Started(val session: DeviceSession) : DeviceSwitchResult()
    data class AlreadyActive(val session: DeviceSession) : DeviceSwitchResult()
    data class Blocked(val reasons: Set<DeviceSwitchBusyReason>) : DeviceSwitchResult()
    data object SwitchInProgress : DeviceSwitchResult()
}
