package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.auth.AccountEpochGates

/**
 * Stores [key] for [mac] only while the binding state is still [previous] and the account epoch is
 * still [pairingEpoch]; otherwise [guard] runs and the key is not stored.
 */
internal fun DeviceBindingProcessor.commitLegacyDeviceKey(
    mac: String,
    previous: DeviceBindingState?,
    key: String,
    persist: Boolean,
    pairingEpoch: Long,
    guard: () -> Unit,
): CommitOutcome {
    if (currentState(mac) != previous || AccountEpochGates.get(context).snapshot().generation != pairingEpoch) {
        guard()
        return CommitOutcome.STATE_CONFLICT
    }
    if (persist && !KeyManager.getInstance(context).saveDeviceKeyConfirmed(mac, key)) return CommitOutcome.FAILED
    return CommitOutcome.COMMITTED
}
