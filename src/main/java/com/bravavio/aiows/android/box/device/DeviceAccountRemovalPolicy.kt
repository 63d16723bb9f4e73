/*
 * Decides whether a device may be removed from the account and builds the binding state that
 * starts the removal. reject checks in a fixed order and returns the first failure, or null: an
 * account epoch change, a bad id, a binding mismatch or unsupported type, then a connected active
 * device, then busy or a pending bind. prepareServerRemoval rechecks the binding match and pending
 * phases. It then returns a copy set to UNBIND_PENDING_SERVER with desired state UNBOUND.
 */
package com.bravavio.aiows.android.box.device

object DeviceAccountRemovalPolicy {
    enum class Rejection { ACCOUNT_CHANGED, BINDING_CHANGED, DEVICE_ONLINE, BUSY }

    fun reject(
        target: DeviceAccountRemovalTarget,
        accountEpoch: Long,
        binding: DeviceBindingState?,
        transport: DeviceRef?,
        connection: ConnectionState,
        busy: Boolean
    ): Rejection? = when {
        target.accountEpoch != accountEpoch -> Rejection.ACCOUNT_CHANGED
        target.deviceId <= 0 || !target.matches(binding) ||
            !DeviceSettingsFeaturesRegistry.featuresFor(target.ref.type).accountRemoval ->
            Rejection.BINDING_CHANGED
        // Connection state matters only when the target is the transport's current device, so
        // other bound devices can be removed while one is online.
        clearsActiveDevice(target, transport) && connection != ConnectionState.DISCONNECTED ->
            Rejection.DEVICE_ONLINE
        busy || binding?.phase?.let(::bindingBlocksRemoval) == true -> Rejection.BUSY
        else -> null
    }

    private fun bindingBlocksRemoval(phase: DeviceBindingPhase): Boolean =
        phase == DeviceBindingPhase.BIND_PENDING_DEVICE ||
            phase == DeviceBindingPhase.BIND_PENDING_SERVER

    fun prepareServerRemoval(
        target: DeviceAccountRemovalTarget,
        binding: DeviceBindingState,
        now: Long
    ): DeviceBindingState? {
        // A null result means the binding no longer matches the target or a bind is still pending,
        // so no removal state is produced.
        if (!target.matches(binding) || bindingBlocksRemoval(binding.phase)) return null
        return binding.copy(
            phase = DeviceBindingPhase.UNBIND_PENDING_SERVER,
            desiredState = DeviceBindingDesiredState.UNBOUND,
            updatedAt = now
        )
    }

    /**
     * Matches on type plus normalizedMac, so the same MAC under another type does not count; a
     * null active device gives false.
     */
    fun clearsActiveDevice(
        target: DeviceAccountRemovalTarget,
        active: DeviceRef?
    ): Boolean = active != null && target.ref.type == active.type &&
        target.ref.normalizedMac == active.normalizedMac
}
