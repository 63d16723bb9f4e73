package com.bravavio.aiows.android.common.network.bean

/**
 * 绑定设备返回的 data 主体。
 */
data class DeviceBindData(
    val device_id: Int? = null,
    val idempotent: Boolean? = null,
    val created: Boolean? = null,
    val already_unbound: Boolean? = null
)
