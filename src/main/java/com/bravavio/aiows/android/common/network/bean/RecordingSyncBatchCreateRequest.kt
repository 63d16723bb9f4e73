/*
 * Request body that opens a sync batch for the listed session keys of one device on one date and
 * time zone.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class RecordingSyncBatchCreateRequest(
    @SerializedName("batch_id") val batchId: String,
    @SerializedName("device_mac") val deviceMac: String,
    val date: String,
    @SerializedName("time_zone") val timeZone: String,
    @SerializedName("session_keys") val sessionKeys: List<String>,
)
