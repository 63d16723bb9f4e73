/*
 * Declares the Retrofit endpoints for component analysis. Templates can be listed, created and
 * deleted, and analyses can be run on a raw transcript or fetched later. Each call returns an
 * RxJava Single that emits one response or one error.
 */
package com.bravavio.aiows.android.common.network.componentanalysis

import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ComponentAnalysisApi {
    @GET("v3/component-analysis/templates")
    fun listTemplates(): Single<ComponentAnalysisTemplatesResponse>

    /**
     * Creating and deleting a template return the same response type as listing templates.
     */
    @POST("v3/component-analysis/templates")
    fun createTemplate(
        @Body request: ComponentAnalysisTemplateRequest
    ): Single<ComponentAnalysisTemplatesResponse>

    @DELETE("v3/component-analysis/templates/{template_id}")
    fun deleteTemplate(
        @Path("template_id") templateId: String
    ): Single<ComponentAnalysisTemplatesResponse>

    /**
     * Retrofit URL-encodes each Path value before it goes into the URL.
     */
    @POST("v3/raw-transcripts/{raw_transcript_id}/component-analyses")
    fun runComponentAnalyses(
        @Path("raw_transcript_id") rawTranscriptId: String,
        @Body request: ComponentAnalysisRequest
    ): Single<ComponentAnalysisResponse>

    /**
     * This looks up an analysis by its transcript ID. getAnalysis below looks one up by its own
     * analysis ID.
     */
    @GET("v3/raw-transcripts/{raw_transcript_id}/component-analyses/latest")
    fun getLatestAnalysis(
        @Path("raw_transcript_id") rawTranscriptId: String
    ): Single<ComponentAnalysisResponse>

    @GET("v3/component-analyses/{analysis_id}")
    fun getAnalysis(
        @Path("analysis_id") analysisId: String
    ): Single<ComponentAnalysisResponse>
}
