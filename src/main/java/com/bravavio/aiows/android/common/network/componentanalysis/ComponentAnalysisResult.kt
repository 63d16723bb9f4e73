/*
 * Outcome of one component's analysis, carrying its raw items as loose JSON maps alongside a
 * display title, display items and a per-component error.
 */
package com.bravavio.aiows.android.common.network.componentanalysis

import com.google.gson.annotations.SerializedName

/**
 * With Gson's default settings, numbers inside the items maps are read back as Double rather than
 * Int or Long.
 */
data class ComponentAnalysisResult(
    @SerializedName("component") val component: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("version") val version: String? = null,
    @SerializedName("items") val items: List<Map<String, Any?>>? = null,
    @SerializedName("display_title") val displayTitle: String? = null,
    @SerializedName("display_items") val displayItems: List<ComponentAnalysisDisplayItem>? = null,
    @SerializedName("error") val error: ComponentAnalysisError? = null,
)
