/*
 * Pairs a device session with the recording control action that failed.
 */
package com.bravavio.aiows.android.box.recording

import com.bravavio.aiows.android.box.device.DeviceSession

data class RecordingControlFailure(val session: DeviceSession, val action: RecordingControlAction)
