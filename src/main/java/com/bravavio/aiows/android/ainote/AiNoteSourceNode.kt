/*
 * Holds a source node's id, module and version; Gson maps version to "source_version".
 */
package com.bravavio.aiows.android.ainote

import com.google.gson.annotations.SerializedName

data class AiNoteSourceNode(
    val id: String = "",
    val module: String = "",
    @SerializedName("source_version")
    val sourceVersion: String = "",
)
