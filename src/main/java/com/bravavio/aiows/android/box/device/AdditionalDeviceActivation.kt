/*
 * Outcomes that AdditionalDeviceActivationPolicy.decide returns when comparing a newly added
 * device with the active one.
 */
package com.bravavio.aiows.android.box.device

enum class AdditionalDeviceActivation {
    ACTIVATE_ADDED,
    SWITCH_TO_ADDED,
    ALREADY_ACTIVE,
}
