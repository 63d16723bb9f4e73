/*
 * Holds a day's recording tallies by status, read by Gson; no_content maps to noContent.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class RecordingDayCounts(
    val received: Int,
    val ready: Int,
    val processing: Int,
    val failed: Int,
    @SerializedName("no_content")
    val noContent: Int,
)
