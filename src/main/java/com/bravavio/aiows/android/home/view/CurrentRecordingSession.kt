/*
 * Returns the session from bleDeviceManager's currentDeviceControlSession as the view's current
 * recording session; being suspend and inline, its body is copied into each coroutine caller.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.device.ConnectionState
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.device.model.BleDeviceInfo

internal suspend inline fun DeviceStatusView.currentRecordingSession(
    info: BleDeviceInfo?,
    ref: DeviceRef?,
    state: ConnectionState
): DeviceSession? {
    return bleDeviceManager.currentDeviceControlSession()
}
