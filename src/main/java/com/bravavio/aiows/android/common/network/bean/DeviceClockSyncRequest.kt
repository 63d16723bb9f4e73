/*
 * Bundles one device clock sync's id, device identity, local time, zone data and result; only
 * confirmed_at_ms may be null.
 */
package com.bravavio.aiows.android.common.network.bean

data class DeviceClockSyncRequest(
    val clock_sync_id: String,
    val device_mac: String,
    val device_type: Int,
    val local_time: String,
    val requested_at_ms: Long,
    val utc_offset_seconds: Int,
    val time_zone: String,
    val result: String,
    val confirmed_at_ms: Long?
)
