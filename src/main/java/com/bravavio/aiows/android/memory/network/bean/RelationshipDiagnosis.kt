/*
 * Gson maps snake_case JSON keys into this relationship diagnosis. Status, meetingCount and
 * reverseFactCount have no defaults, so Kotlin callers must pass them, while the summary fields
 * default to null.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

data class RelationshipDiagnosis(
    @SerializedName("status") val status: String?,
    @SerializedName("meeting_count") val meetingCount: Int?,
    @SerializedName("reverse_fact_count") val reverseFactCount: Int?,
    @SerializedName("has_summary") val hasSummary: Boolean? = null,
    @SerializedName("summary_stale") val summaryStale: Boolean? = null,
    @SerializedName("summary_update_state") val summaryUpdateState: String? = null
)
