package com.bravavio.aiows.android.common.network.bean

/**
 * 请求模型
 */
data class DeviceBindingStatusRequest(
    val device_names: List<String>,
    val bond_pairing_mac: String? = null,
    val bind_operation_id: String? = null,
)
