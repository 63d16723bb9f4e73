/*
 * Request body carrying a template's title and prompt text, both required when the object is
 * built.
 */
package com.bravavio.aiows.android.common.network.componentanalysis

import com.google.gson.annotations.SerializedName

data class ComponentAnalysisTemplateRequest(
    @SerializedName("title") val title: String,
    @SerializedName("prompt_content") val promptContent: String,
)
