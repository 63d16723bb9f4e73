/*
 * Gson model of a title text with its source version, both defaulting to empty strings.
 */
package com.bravavio.aiows.android.ainote

import com.google.gson.annotations.SerializedName

data class AiNoteDirectTitle(
    @SerializedName("source_version") val sourceVersion: String = "",
    val text: String = "",
)
