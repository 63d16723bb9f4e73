package com.bravavio.aiows.android.box.device

/**
 * A server device that a pending Pro binding of this user can be adopted onto, shown as a
 * recovery row for the account epoch it was read in.
 */
data class ProBindingRecoveryCandidate(
    val device: BoundDeviceSummary,
    val pending: DeviceBindingState,
    val accountEpoch: Long,
)
