package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * 请求模型
 */
data class DeviceBindRequest(
    val device_type: Int? = null,
    val device_mac: String,
    val device_name: String? = null,
    val device_key: String,
    val device_battery: Int? = null,
    val device_firmware_ver: String? = null,
    val device_wifi_ver: String? = null,
    val bind_operation_id: String? = null,
    val bond_handover: Boolean? = null,
    @SerializedName("flow_id")
    val flowId: String? = null,
)
