/*
 * Holds one clock sync request with its identity, elapsed send time, a stage string and a reported
 * flag.
 */
package com.bravavio.aiows.android.box.device.clock

import com.bravavio.aiows.android.common.network.bean.DeviceClockSyncRequest

data class DeviceClockContext(
    val identity: ClockSyncIdentity,
    val request: DeviceClockSyncRequest,
    val sentElapsedMs: Long,
    val stage: String = RESERVED,
    val reported: Boolean = false
) {
    /**
     * Stage defaults to RESERVED; CONFIRMED and UNCONFIRMED are the other values defined here.
     */
    companion object {
        const val RESERVED = "reserved"
        const val CONFIRMED = "confirmed"
        const val UNCONFIRMED = "unconfirmed"
    }
}
