/*
 * Describes a day's upload sync state. Constructor calls that omit fields get false, null, zero or
 * empty lists as defaults.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class RecordingDaySync(
    val blocking: Boolean = false,
    val coverage: String? = null,
    @SerializedName("upload_failed") val uploadFailed: Int = 0,
    @SerializedName("pending_batch_ids") val pendingBatchIds: List<String> = emptyList(),
    @SerializedName("unknown_batch_ids") val unknownBatchIds: List<String> = emptyList(),
)
