package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.Job

/**
 * Finalizes a user-initiated device unbind once pending cleanup has completed.
 *
 * Success is reported only if the pending unbind still matches the confirmed binding,
 * the binding belongs to the current user and the account epoch is still current.
 */
private class DeviceUnbindConfirmedAction(
    private val cleanup: Job?,
    private val manager: BleDeviceManager,
    private val binding: DeviceBindingState,
    private val accountEpoch: Long,
) {
    suspend operator fun invoke() {
        // Cleanup must finish before the pending unbind is read, so the comparison uses the
        // settled value.
        cleanup?.join()
        val pending = manager.pendingUserUnbind
        // A null pending unbind fails this check because binding.deviceId is compared against
        // null.
        if (pending?.deviceId != binding.deviceId ||
            pending?.deviceMac != binding.deviceMac ||
            manager.currentUserId() != binding.userId ||
            !manager.isCurrentAccountEpoch(accountEpoch)
        ) {
            return
        }

        // The pending unbind is cleared only after success is reported; on any mismatch it is left
        // in place.
        manager.notifyUnbindSuccess(binding.deviceMac, binding.deviceId)
        manager.pendingUserUnbind = null
    }
}
