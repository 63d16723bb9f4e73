/*
 * Saved prompt template tied to a component key; every field is nullable, so keys missing from the
 * JSON read as null.
 */
package com.bravavio.aiows.android.common.network.componentanalysis

import com.google.gson.annotations.SerializedName

data class ComponentAnalysisTemplate(
    @SerializedName("template_id") val templateId: String? = null,
    @SerializedName("component_key") val componentKey: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("prompt_content") val promptContent: String? = null,
)
