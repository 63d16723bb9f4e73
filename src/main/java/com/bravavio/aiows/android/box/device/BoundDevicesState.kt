/*
 * Models the bound-device list for one account epoch as loading, ready or unavailable; only Ready
 * carries rows, a refresh-failure flag and recovery candidates, while Loading and Unavailable
 * always expose an empty device list.
 */
package com.bravavio.aiows.android.box.device

sealed interface BoundDevicesState {
    val accountEpoch: Long
    val devices: List<BoundDeviceSummary>

    data class Loading(
        override val accountEpoch: Long,
    ) : BoundDevicesState {
        override val devices: List<BoundDeviceSummary> = emptyList()
    }

    data class Ready(
        override val accountEpoch: Long,
        override val devices: List<BoundDeviceSummary>,
        val refreshFailed: Boolean = false,
        val proRecoveryCandidates: List<ProBindingRecoveryCandidate> = emptyList(),
    ) : BoundDevicesState

    data class Unavailable(
        override val accountEpoch: Long,
    ) : BoundDevicesState {
        override val devices: List<BoundDeviceSummary> = emptyList()
    }
}
