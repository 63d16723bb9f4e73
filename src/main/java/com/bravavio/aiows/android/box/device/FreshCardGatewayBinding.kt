package com.bravavio.aiows.android.box.device

/**
 * 发卡网关绑定上下文：设备 id、MAC、操作 id 与账号相位。
 */
data class FreshCardGatewayBinding(
    val deviceId: Int,
    val mac: String,
    val operationId: String,
    val accountEpoch: Long
)
