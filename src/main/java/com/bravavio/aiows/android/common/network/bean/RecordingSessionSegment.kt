/*
 * Describes one recorded file within a session as JSON, identified by its sequence and device file
 * key.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * When omitted in Kotlin, state defaults to "uploaded" and missingReason to null.
 */
data class RecordingSessionSegment(
    val sequence: Int,
    @SerializedName("device_file_key") val deviceFileKey: String,
    @SerializedName("file_name") val fileName: String,
    @SerializedName("duration_sec") val durationSec: Int,
    @SerializedName("file_size") val fileSize: Long,
    val state: String = "uploaded",
    @SerializedName("missing_reason") val missingReason: String? = null,
)
