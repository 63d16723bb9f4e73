package com.bravavio.aiows.android.box.device

import android.util.Log
import com.bravavio.aiows.android.R
import kotlinx.coroutines.Job

/**
 * Settles the result of an account removal once the server has answered.
 *
 * Waits for any pending cleanup, rejects stale account or removal states, and only then
 * publishes the final state. If the removed device is the one being unbound, the unbind
 * state is reset (and success reported when confirmed) before the final state is published.
 */
internal class AccountRemovalResultAction(
    private val cleanup: Job?,
    private val manager: BleDeviceManager,
    private val current: DeviceAccountRemovalState,
    private val confirmed: Boolean,
    private val bindingChanged: Boolean,
    private val binding: DeviceBindingState,
) {
    /**
     * Cleanup is joined first so that the checks below see the state it leaves behind, not the
     * state from before it ran.
     */
    suspend operator fun invoke() {
        cleanup?.join()

        // Identity comparison: a copied or replaced state with equal fields still counts as stale.
        val stateIsCurrent = manager._accountRemovalState.value === current

        if (!stateIsCurrent || !manager.isCurrentAccountEpoch(current.target.accountEpoch)) {
            return
        }

        // A removal already marked REMOVED is never downgraded to FAILED by a later answer.
        if (manager._accountRemovalState.value?.status == DeviceAccountRemovalState.Status.REMOVED) {
            return
        }

        Log.i(
            "BleDeviceManager",
            "账号移除结果: deviceId=${current.target.deviceId} confirmed=$confirmed " +
                "bindingChanged=$bindingChanged",
        )

        // The unbind state is only touched when the removed device is the one currently being
        // unbound, matched by normalized MAC.
        if (current.removedActiveDevice &&
            manager.unbindDeviceAddress == current.target.ref.normalizedMac
        ) {
            if (confirmed) {
                manager.notifyUnbindSuccess(binding.deviceMac, binding.deviceId)
            }
            // Reset runs after the success notice so the notice still sees the pending unbind.
            manager.resetUnbindState()
        }

        manager._accountRemovalState.value = current.copy(
            status = if (confirmed) {
                DeviceAccountRemovalState.Status.REMOVED
            } else {
                DeviceAccountRemovalState.Status.FAILED
            },
            errorRes = if (confirmed) {
                null
            } else if (bindingChanged) {
                R.string.device_remove_binding_changed
            } else {
                R.string.device_remove_not_confirmed
            },
        )
    }
}
