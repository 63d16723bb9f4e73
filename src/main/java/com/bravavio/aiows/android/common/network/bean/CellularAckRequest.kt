/*
 * Request body acknowledging a cellular upload configuration version and its result.
 */
package com.bravavio.aiows.android.common.network.bean

data class CellularAckRequest(
    val config_version: Int,
    val upload_enabled: Boolean,
    val result: String,
    val error: String? = null
)
