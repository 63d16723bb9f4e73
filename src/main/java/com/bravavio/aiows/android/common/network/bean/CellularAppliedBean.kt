package com.bravavio.aiows.android.common.network.bean

/**
 * Applied config state: config version, upload switch and apply time.
 */
data class CellularAppliedBean(
    val config_version: Int? = null,
    val upload_enabled: Boolean? = null,
    val applied_at: String? = null,
)
