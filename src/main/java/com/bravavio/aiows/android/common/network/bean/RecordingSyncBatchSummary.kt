/*
 * Summary of one recording sync batch; @SerializedName maps the snake_case JSON keys onto these
 * camelCase fields.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class RecordingSyncBatchSummary(
    @SerializedName("batch_id")
    val batchId: String,
    @SerializedName("device_mac")
    val deviceMac: String,
    val date: String,
    @SerializedName("time_zone")
    val timeZone: String,
    val state: String,
    @SerializedName("expires_at")
    val expiresAt: String
)
