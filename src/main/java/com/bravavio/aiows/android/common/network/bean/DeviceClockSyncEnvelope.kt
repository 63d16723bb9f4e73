/*
 * Wraps a clock sync acknowledgement or its DeviceClockSyncError under the shared ResultEnvelope
 * contract, with success false and both null by default.
 */
package com.bravavio.aiows.android.common.network.bean

import com.bravavio.aiows.android.common.network.ResultEnvelope

data class DeviceClockSyncEnvelope(
    override val success: Boolean = false,
    override val data: DeviceClockSyncAck? = null,
    override val error: DeviceClockSyncError? = null
) : ResultEnvelope<DeviceClockSyncAck>
