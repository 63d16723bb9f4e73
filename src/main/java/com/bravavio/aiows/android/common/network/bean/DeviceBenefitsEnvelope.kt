package com.bravavio.aiows.android.common.network.bean

/** 期限权益接口外层封装（带 success 包裹） */
data class DeviceBenefitsEnvelope(
    val success: Boolean = false,
    val data: DeviceBenefitsResponse? = null
)
