package com.bravavio.aiows.android.box.device

/**
 * The device's membership benefits were activated for [state]'s binding; the processor runs a pass
 * so the binding's remaining server work settles.
 */
internal fun DeviceBindingProcessor.confirmMembership(state: DeviceBindingState) {
    process("membership_confirmed:${state.deviceId}")
}
