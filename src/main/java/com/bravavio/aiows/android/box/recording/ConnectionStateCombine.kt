/*
 * Maps each combined tuple to a connection state by returning the incoming state unchanged.
 */
package com.bravavio.aiows.android.box.recording

import com.bravavio.aiows.android.box.device.ConnectionState
import com.bravavio.aiows.android.box.device.DeviceRef

internal suspend fun combineConnectionState(
    state: ConnectionState,
    ref: DeviceRef?,
    epoch: Long,
): ConnectionState {
    return state
}
