/*
 * Holds a device's cellular state as one data class, with nested beans for the applied settings
 * and the last acknowledgement.
 */
package com.bravavio.aiows.android.common.network.bean

/**
 * Every property is nullable and defaults to null, so an instance can be built from any subset of
 * fields.
 */
data class CellularStateBean(
    val device_id: Int? = null,
    val model: String? = null,
    val cellular_supported: Boolean? = null,
    val upload_enabled: Boolean? = null,
    val config_version: Int? = null,
    val sync_state: String? = null,
    val applied: CellularAppliedBean? = null,
    val last_ack: CellularLastAckBean? = null,
    val credential_state: String? = null,
    val last_seen_at: String? = null,
    val last_upload_at: String? = null,
    val service_available: Boolean? = null,
    val ack: String? = null,
)
