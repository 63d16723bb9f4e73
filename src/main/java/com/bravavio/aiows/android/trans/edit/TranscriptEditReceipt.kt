/*
 * Holds a transcript edit receipt read by Gson, where snake_case JSON keys map to these fields and
 * any key absent from the JSON leaves its field null.
 */
package com.bravavio.aiows.android.trans.edit

import com.google.gson.annotations.SerializedName

data class TranscriptEditReceipt(
    @SerializedName("operation_id") val operationId: String? = null,
    val status: String? = null,
    @SerializedName("raw_transcript_id") val rawId: String? = null,
    @SerializedName("base_version") val baseVersion: String? = null,
    @SerializedName("edit_version") val editVersion: String? = null,
    @SerializedName("current_version") val currentVersion: String? = null,
    val updated: Int? = null
)
