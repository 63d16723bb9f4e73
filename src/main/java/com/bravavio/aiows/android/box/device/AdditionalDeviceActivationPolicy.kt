package com.bravavio.aiows.android.box.device

/**
 * Decides how a newly added device relates to the currently active one.
 */
object AdditionalDeviceActivationPolicy {

    /** Activates the added device when none is active, switches to it when another one is active. */
    fun decide(current: DeviceRef?, added: DeviceRef): AdditionalDeviceActivation =
        when {
            current == null -> AdditionalDeviceActivation.ACTIVATE_ADDED
            // Relies on DeviceRef equality, so the same MAC and type counts as already active.
            current == added -> AdditionalDeviceActivation.ALREADY_ACTIVE
            else -> AdditionalDeviceActivation.SWITCH_TO_ADDED
        }
}
