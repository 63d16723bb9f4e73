/*
 * Pairs a type string with a ref_id, and each is null when missing from the JSON.
 */
package com.bravavio.aiows.android.common.network.componentanalysis

import com.google.gson.annotations.SerializedName

data class ComponentAnalysisDisplayRef(
    @SerializedName("type") val type: String? = null,
    @SerializedName("ref_id") val refId: String? = null
)
