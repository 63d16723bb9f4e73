/*
 * Gson-mapped payload carrying a template list under "templates" and a single template under
 * "template"; each stays null when the JSON omits it.
 */
package com.bravavio.aiows.android.common.network.componentanalysis

import com.google.gson.annotations.SerializedName

data class ComponentAnalysisTemplatesData(
    @SerializedName("templates") val templates: List<ComponentAnalysisTemplate>? = null,
    @SerializedName("template") val template: ComponentAnalysisTemplate? = null
)
