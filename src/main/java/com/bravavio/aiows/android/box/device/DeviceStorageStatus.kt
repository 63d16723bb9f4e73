/*
 * Construction throws IllegalArgumentException unless 0 <= freeMb <= totalMb and totalMb > 0.
 */
package com.bravavio.aiows.android.box.device

data class DeviceStorageStatus(
    val freeMb: Int,
    val totalMb: Int,
) {
    init {
        require(freeMb >= 0)
        require(totalMb > 0)
        require(freeMb <= totalMb)
    }
}
