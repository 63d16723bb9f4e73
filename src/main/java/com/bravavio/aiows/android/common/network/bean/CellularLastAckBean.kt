package com.bravavio.aiows.android.common.network.bean

/**
 * Latest acknowledgement status.
 *
 * 最近一次确认状态。
 */
data class CellularLastAckBean(
    val config_version: Int? = null,
    val result: String? = null,
    val source: String? = null,
    val error: String? = null,
    val acked_at: String? = null,
)
