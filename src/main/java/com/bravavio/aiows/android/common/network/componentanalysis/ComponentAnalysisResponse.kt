/*
 * Envelope for a component analysis reply: a success flag with either data or an error, any of
 * which may be absent.
 */
package com.bravavio.aiows.android.common.network.componentanalysis

import com.google.gson.annotations.SerializedName

data class ComponentAnalysisResponse(
    @SerializedName("success") val success: Boolean? = null,
    @SerializedName("data") val data: ComponentAnalysisData? = null,
    @SerializedName("error") val error: ComponentAnalysisError? = null,
)
