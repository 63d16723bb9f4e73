/*
 * Pairs a device's identity, owner and binding with a telemetry payload and the snapshot that
 * follows it, as persisted by the observation store.
 */
package com.bravavio.aiows.android.box

import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.clientstatus.ClientStatusOwner

internal data class DeviceTelemetryObservation(
    val id: String,
    val owner: ClientStatusOwner,
    val bindingId: Int,
    val mac: String,
    val type: DeviceType,
    val payload: DeviceTelemetryDecider.Snapshot,
    val nextReported: DeviceTelemetryDecider.Snapshot
)
