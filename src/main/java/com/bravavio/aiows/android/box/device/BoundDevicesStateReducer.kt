/*
 * Pure transitions over BoundDevicesState: reset starts a Loading state for a new epoch, while
 * success, failure and unbindConfirmed ignore any result whose epoch differs from the current
 * state's, so a late response for an earlier account epoch cannot overwrite newer state.
 */
package com.bravavio.aiows.android.box.device

object BoundDevicesStateReducer {
    fun reset(
        accountEpoch: Long,
    ): BoundDevicesState =
        BoundDevicesState.Loading(accountEpoch)

    fun success(
        current: BoundDevicesState,
        accountEpoch: Long,
        devices: List<BoundDeviceSummary>,
        proRecoveryCandidates: List<ProBindingRecoveryCandidate> = emptyList(),
    ): BoundDevicesState =
        if (current.accountEpoch == accountEpoch) {
            // A fresh read replaces both the normal rows and the
            // recovery candidates of the current account epoch.
            BoundDevicesState.Ready(
                accountEpoch = accountEpoch,
                devices = devices,
                refreshFailed = false,
                proRecoveryCandidates = proRecoveryCandidates,
            )
        } else {
            // A result for a stale epoch leaves the state untouched; for example, current epoch 3
            // with a response for epoch 2 returns current as is.
            current
        }

    fun failure(
        current: BoundDevicesState,
        accountEpoch: Long,
    ): BoundDevicesState {
        if (current.accountEpoch != accountEpoch) return current
        // A Ready state keeps its last rows but is flagged as failed and loses its recovery
        // candidates; with no earlier rows the result is Unavailable.
        return when (current) {
            is BoundDevicesState.Ready -> current.copy(
                refreshFailed = true,
                proRecoveryCandidates = emptyList(),
            )
            is BoundDevicesState.Loading,
            is BoundDevicesState.Unavailable,
            -> BoundDevicesState.Unavailable(accountEpoch)
        }
    }

    /**
     * Removes every row and recovery candidate that matches the confirmed
     * account binding.
     */
    fun unbindConfirmed(
        current: BoundDevicesState,
        accountEpoch: Long,
        binding: DeviceBindingState,
    ): BoundDevicesState {
        // Loading and Unavailable hold no rows, so there is nothing to remove and the state is
        // returned unchanged.
        if (current.accountEpoch != accountEpoch || current !is BoundDevicesState.Ready) {
            return current
        }
        return current.copy(
            devices = current.devices.filterNot {
                binding.matchesAccountUnbind(it.fullMac, it.rawDeviceType, it.deviceId)
            },
            proRecoveryCandidates = current.proRecoveryCandidates.filterNot {
                binding.matchesAccountUnbind(
                    it.device.fullMac,
                    it.device.rawDeviceType,
                    it.device.deviceId,
                )
            },
        )
    }
}
