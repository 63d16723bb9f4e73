/*
 * Holds one headset status report: its session, stage code and reason code.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.box.device.DeviceSession

data class ProHeadsetFeedback(
    val session: DeviceSession,
    val stage: Int,
    val reason: Int,
)
