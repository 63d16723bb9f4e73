/*
 * Groups a titled list of display fields, read by Gson from the title and fields keys.
 */
package com.bravavio.aiows.android.common.network.componentanalysis

import com.google.gson.annotations.SerializedName

data class ComponentAnalysisDisplayItem(
    @SerializedName("title") val title: String? = null,
    @SerializedName("fields") val fields: List<ComponentAnalysisDisplayField>? = null
)
