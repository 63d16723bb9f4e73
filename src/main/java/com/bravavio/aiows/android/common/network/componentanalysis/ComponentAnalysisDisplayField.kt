/*
 * Describes one labelled value in a display item, read by Gson from snake_case JSON keys. Each
 * entry in refs points to a typed id.
 */
package com.bravavio.aiows.android.common.network.componentanalysis

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, and value stays a string whatever value_type says.
 */
data class ComponentAnalysisDisplayField(
    @SerializedName("label") val label: String? = null,
    @SerializedName("value") val value: String? = null,
    @SerializedName("value_type") val valueType: String? = null,
    @SerializedName("refs") val refs: List<ComponentAnalysisDisplayRef>? = null,
    @SerializedName("translation_kind") val translationKind: String? = null,
    @SerializedName("translation_source") val translationSource: String? = null
)
