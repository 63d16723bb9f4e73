/*
 * Gson model for the error part of a failed response envelope; each field is null when the JSON
 * omits it.
 */
package com.bravavio.aiows.android.common.network.componentanalysis

import com.google.gson.annotations.SerializedName

data class ComponentAnalysisError(
    @SerializedName("code") val code: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("http_status") val httpStatus: Int? = null
)
