package com.bravavio.aiows.android.common.network.componentanalysis

import com.google.gson.annotations.SerializedName

/**
 * A custom analysis component for JSON. It needs a key and a title and can carry prompt text or a
 * template ID.
 */
data class ComponentAnalysisCustomSpec(
    @SerializedName("key") val key: String,
    @SerializedName("title") val title: String,
    @SerializedName("prompt_content") val promptContent: String? = null,
    @SerializedName("template_id") val templateId: String? = null
)
