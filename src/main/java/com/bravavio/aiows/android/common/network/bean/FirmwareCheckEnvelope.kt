package com.bravavio.aiows.android.common.network.bean

/**
 * 固件检查接口的外层包装；data 可能为 null。
 */
data class FirmwareCheckEnvelope(
    val success: Boolean = false,
    val data: FirmwareCheckResponse? = null,
)
