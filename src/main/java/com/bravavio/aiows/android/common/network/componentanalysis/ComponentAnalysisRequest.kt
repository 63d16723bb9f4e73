/*
 * JSON request body naming the component analyses to run, plus optional custom analysis specs.
 */
package com.bravavio.aiows.android.common.network.componentanalysis

import com.google.gson.annotations.SerializedName

data class ComponentAnalysisRequest(
    @SerializedName("components") val requestedComponents: List<String>,
    @SerializedName("custom_analyses") val customComponents: List<ComponentAnalysisCustomSpec>? = null,
)
