package com.bravavio.aiows.android.box.device.cellular

/**
 * 设备页的上下文：设备 id 与可空的设备 MAC。
 */
data class CellularUploadTarget(
    val deviceId: Int,
    val deviceMac: String?
)
