/*
 * Gson-mapped enrollment result; since every parameter has a default, Kotlin emits a no-arg
 * constructor, so keys absent from the JSON keep null or zero.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

data class VoiceprintEnrollData(
    @SerializedName("status") val status: String? = null,
    @SerializedName("origin") val origin: String? = null,
    @SerializedName("segment_count") val segmentCount: Int = 0,
    @SerializedName("duration_ms") val durationMs: Long = 0L,
    @SerializedName("deleted") val deleted: Int = 0,
)
