/*
 * Stateless rules deciding, from a binding state's phase, strategy and desired state plus device
 * presence, whether server work may run and whether a bind or unbind must wait on the device.
 * nextServerWork checks states in list order, so the list order sets the priority.
 */
package com.bravavio.aiows.android.box.device

/**
 * 按绑定 phase 与策略判定服务端工作和设备等待的规则。
 */
object DeviceBindingWorkPolicy {
    /**
     * Unbinds may always reach the server. A pending bind needs the device present unless the
     * strategy is DEVICE_THEN_SERVER.
     */
    fun canProcessServer(state: DeviceBindingState, devicePresent: Boolean): Boolean {
        return when (state.phase) {
            DeviceBindingPhase.UNBIND_PENDING_SERVER -> true
            DeviceBindingPhase.BIND_PENDING_SERVER ->
                state.bindingStrategy == DeviceBindingStrategy.DEVICE_THEN_SERVER || devicePresent
            else -> false
        }
    }

    /** 为下一项服务端工作选择列表中第一个可处理的状态。 */
    fun nextServerWork(
        states: List<DeviceBindingState>,
        presentMacs: Set<String>
    ): DeviceBindingState? {
        return states.firstOrNull { state ->
            canProcessServer(state, DeviceBindingState.normalizeMac(state.deviceMac) in presentMacs)
        }
    }

    fun waitsForDevice(
        state: DeviceBindingState,
        devicePresent: Boolean,
        bindHttpInFlight: Boolean
    ): Boolean {
        // For example, an MR20 under SERVER_THEN_DEVICE in BIND_PENDING_SERVER qualifies, while
        // another device type in that state never waits.
        val bindAfterServerAccepted = when (state.bindingStrategy) {
            DeviceBindingStrategy.SERVER_THEN_DEVICE ->
                state.deviceType == DeviceType.MR20 &&
                    state.phase in setOf(
                        DeviceBindingPhase.BIND_PENDING_SERVER,
                        DeviceBindingPhase.BIND_PENDING_DEVICE
                    )
            DeviceBindingStrategy.DEVICE_THEN_SERVER ->
                state.supportsDeviceFirstKeyCheck &&
                    state.phase == DeviceBindingPhase.BIND_PENDING_DEVICE
        }
        // Waiting only applies while the state still wants BOUND, the device is absent and no bind
        // request is in flight.
        return bindAfterServerAccepted &&
            state.desiredState == DeviceBindingDesiredState.BOUND &&
            !devicePresent && !bindHttpInFlight
    }

    fun unbindWaitsForAbsentDevice(state: DeviceBindingState, devicePresent: Boolean): Boolean {
        return state.phase == DeviceBindingPhase.UNBIND_PENDING_DEVICE && !devicePresent
    }
}
