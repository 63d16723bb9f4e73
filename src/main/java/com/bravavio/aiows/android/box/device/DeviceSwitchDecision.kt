/*
 * A switch check result: allowed, or blocked with its busy reasons.
 */
package com.bravavio.aiows.android.box.device

sealed interface DeviceSwitchDecision {
    data object Allowed : DeviceSwitchDecision
    data class Blocked(val reasons: Set<DeviceSwitchBusyReason>) : DeviceSwitchDecision
}
