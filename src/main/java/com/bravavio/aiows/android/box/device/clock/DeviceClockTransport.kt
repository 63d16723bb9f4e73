/*
 * Sends one clock context and returns the call result; the acknowledgement may be null.
 */
package com.bravavio.aiows.android.box.device.clock

import com.bravavio.aiows.android.common.network.ApiCallResult
import com.bravavio.aiows.android.common.network.bean.DeviceClockSyncAck

interface DeviceClockTransport {
    suspend fun send(context: DeviceClockContext): ApiCallResult<DeviceClockSyncAck?>
}
