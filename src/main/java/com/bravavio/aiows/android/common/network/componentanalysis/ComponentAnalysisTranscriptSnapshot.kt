/*
 * Gson-mapped transcript summary with segment and speaker counts, each null when the JSON omits
 * it.
 */
package com.bravavio.aiows.android.common.network.componentanalysis

import com.google.gson.annotations.SerializedName

data class ComponentAnalysisTranscriptSnapshot(
    @SerializedName("segments_count") val segmentsCount: Int? = null,
    @SerializedName("speakers_count") val speakersCount: Int? = null
)
