/*
 * Holds the account, device type, MAC and session epoch as one value with structural equality.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

data class DeviceDeletionSendScope(
    val account: DeviceDeletionAccount,
    val deviceType: DeviceType,
    val deviceMac: String,
    val sessionEpoch: Long
)
