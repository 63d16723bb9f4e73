/*
 * Holds one component analysis record as Gson reads it from JSON. Each property is bound to its
 * snake_case key by @SerializedName. Results come in two string-keyed maps of
 * ComponentAnalysisResult, alongside an optional error and transcript snapshot.
 */
package com.bravavio.aiows.android.common.network.componentanalysis

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON leaves it null.
 * Callers must null-check status and both result maps. The timestamps stay raw strings and are not
 * parsed into dates here.
 */
data class ComponentAnalysisData(
    @SerializedName("analysis_id") val analysisId: String? = null,
    @SerializedName("raw_transcript_id") val rawTranscriptId: String? = null,
    @SerializedName("card_id") val cardId: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("requested_components") val requestedComponents: List<String>? = null,
    @SerializedName("results") val results: Map<String, ComponentAnalysisResult>? = null,
    @SerializedName("latest_results_by_component") val latestResultsByComponent: Map<String, ComponentAnalysisResult>? = null,
    @SerializedName("error") val error: ComponentAnalysisError? = null,
    @SerializedName("transcript_snapshot") val transcriptSnapshot: ComponentAnalysisTranscriptSnapshot? = null,
    @SerializedName("prompt_version") val promptVersion: String? = null,
    @SerializedName("schema_version") val schemaVersion: String? = null,
    @SerializedName("started_at") val startedAt: String? = null,
    @SerializedName("completed_at") val completedAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)
