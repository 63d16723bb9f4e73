/*
 * Gson-mapped envelope for a templates response: a success flag, the templates payload under
 * "data", and an error object, each nullable.
 */
package com.bravavio.aiows.android.common.network.componentanalysis

import com.google.gson.annotations.SerializedName

data class ComponentAnalysisTemplatesResponse(
    @SerializedName("success") val success: Boolean? = null,
    @SerializedName("data") val data: ComponentAnalysisTemplatesData? = null,
    @SerializedName("error") val error: ComponentAnalysisError? = null
)
