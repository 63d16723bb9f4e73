/*
 * Records the progress of removing one target device from the account, whether the active device
 * was cleared, and an optional errorRes.
 */
package com.bravavio.aiows.android.box.device

data class DeviceAccountRemovalState(
    val target: DeviceAccountRemovalTarget,
    val status: Status,
    val removedActiveDevice: Boolean = false,
    val errorRes: Int? = null
) {
    enum class Status { REMOVING, REMOVED, FAILED }
}
