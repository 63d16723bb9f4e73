/*
 * Holds one pointer write: user, device and the account epoch.
 */
package com.bravavio.aiows.android.box.device

internal data class ResumeDevicePointerWrite(
    val userId: String,
    val deviceId: Int,
    val accountEpoch: Long,
)
