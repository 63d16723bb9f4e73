/*
 * Holds the payload of a summary retry reply, with Gson mapping the snake_case JSON keys onto
 * these fields.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.ainote.AiNoteGeneration

/**
 * Every field has a default, either null or false.
 */
data class SummaryRetryData(
    @SerializedName("card_id") val cardId: String? = null,
    val status: String? = null,
    val generation: AiNoteGeneration? = null,
    @SerializedName("task_id") val taskId: String? = null,
    @SerializedName("ingest_only") val ingestOnly: Boolean = false
)
