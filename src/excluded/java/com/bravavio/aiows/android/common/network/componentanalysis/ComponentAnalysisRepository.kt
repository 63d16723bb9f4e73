package com.bravavio.aiows.android.common.network.componentanalysis

import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.AiConsentRequiredException
import com.bravavio.aiows.android.common.network.ApiClient
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Component analysis repository.
 *
 * - Successful response envelope: `{ "success": true, "data": { ... } }`
 * - Failure response envelope: `{ "success": false, "error": { "code", "message", "http_status" } }`
 * - Request errors are mapped to a [ComponentAnalysisCallResult] instead of being propagated.
 */
object ComponentAnalysisRepository {

    /**
     * Run one or more component analyses.
     *
     * Fails with [AiConsentRequiredException] when AI consent has not been accepted.
     */
    fun runAnalysis(
        rawTranscriptId: String,
        request: ComponentAnalysisRequest,
        aiConsentAccepted: () -> Boolean = { AiConsentGate.isAccepted() }
    ): Single<ComponentAnalysisCallResult<ComponentAnalysisData>> {
        // Consent is checked before any request is built, so nothing reaches the server without
        // it. This error is not mapped to a Failure and reaches the subscriber's error path.
        if (!aiConsentAccepted()) {
            return Single.error(AiConsentRequiredException())
        }

        // HTTP and transport errors become a Failure via onErrorReturn, so the returned Single
        // normally succeeds even when the call fails.
        return ApiClient.componentAnalysisApi
            .runComponentAnalyses(rawTranscriptId, request)
            .map { response ->
                response.toRequiredDataResult()
            }
            .onErrorReturn { throwable ->
                throwable.mapHttpError()
            }
    }

    /** Get the latest analysis for a transcript. */
    fun getLatest(rawTranscriptId: String): Single<ComponentAnalysisCallResult<ComponentAnalysisData>> =
        ApiClient.componentAnalysisApi
            .getLatestAnalysis(rawTranscriptId)
            .map { response ->
                response.toLatestDataResult()
            }
            .onErrorReturn { throwable ->
                throwable.mapHttpError()
            }

    /** Fetch a specific analysis by id. */
    fun getAnalysis(analysisId: String): Single<ComponentAnalysisCallResult<ComponentAnalysisData>> =
        ApiClient.componentAnalysisApi
            .getAnalysis(analysisId)
            .map { response ->
                response.toRequiredDataResult()
            }
            .onErrorReturn { throwable ->
                throwable.mapHttpError()
            }

    /** Save a user-defined prompt as a template. */
    fun createTemplate(
        title: String,
        promptContent: String
    ): Single<ComponentAnalysisCallResult<ComponentAnalysisTemplate>> =
        ApiClient.componentAnalysisApi
            .createTemplate(
                ComponentAnalysisTemplateRequest(
                    title = title,
                    promptContent = promptContent
                )
            )
            .map { response ->
                if (response.success == true) {
                    // A success flag alone is not enough; the template itself must be present for
                    // the save to count.
                    val template = response.data?.template
                    // A success envelope with no template still yields a Failure, and its error
                    // fields may all be null, so only the fallback message is reliable.
                    if (template != null) {
                        ComponentAnalysisCallResult.Success(template)
                    } else {
                        ComponentAnalysisCallResult.Failure(
                            code = response.error?.code,
                            message = response.error?.message ?: "Template save failed",
                            httpStatus = response.error?.httpStatus
                        )
                    }
                } else {
                    // The success flag is compared with true, so a missing (null) flag is treated
                    // as failure.
                    ComponentAnalysisCallResult.Failure(
                        code = response.error?.code,
                        message = response.error?.message ?: "Template save failed",
                        httpStatus = response.error?.httpStatus
                    )
                }
            }
            .onErrorReturn { throwable ->
                throwable.mapHttpError()
            }

    /** List saved templates. */
    fun listTemplates(): Single<ComponentAnalysisCallResult<List<ComponentAnalysisTemplate>>> =
        ApiClient.componentAnalysisApi
            .listTemplates()
            .map { response ->
                if (response.success == true) {
                    // A successful response with no templates field gives an empty list rather
                    // than a Failure.
                    ComponentAnalysisCallResult.Success(response.data?.templates ?: emptyList())
                } else {
                    ComponentAnalysisCallResult.Failure(
                        code = response.error?.code,
                        message = response.error?.message ?: "Template list failed",
                        httpStatus = response.error?.httpStatus
                    )
                }
            }
            .onErrorReturn { throwable ->
                throwable.mapHttpError()
            }

    /** Delete a saved template. */
    fun deleteTemplate(templateId: String): Single<ComponentAnalysisCallResult<Unit>> =
        ApiClient.componentAnalysisApi
            .deleteTemplate(templateId)
            .map { response ->
                if (response.success == true) {
                    // The delete response body carries nothing the caller needs, so only the
                    // success flag is checked.
                    ComponentAnalysisCallResult.Success(Unit)
                } else {
                    // Failure fields come straight from the error envelope; code and httpStatus
                    // stay null when the server sends no error object.
                    ComponentAnalysisCallResult.Failure(
                        code = response.error?.code,
                        message = response.error?.message ?: "Template delete failed",
                        httpStatus = response.error?.httpStatus
                    )
                }
            }
            .onErrorReturn { throwable ->
                throwable.mapHttpError()
            }

    /**
     * Convenience extension: run an RxJava single on an IO thread and dispatch on the main thread.
     */
    fun <T> Single<ComponentAnalysisCallResult<T>>.subscribeUi(
        onResult: (ComponentAnalysisCallResult<T>) -> Unit
    ): Disposable = subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            onResult,
            { throwable ->
                @Suppress("UNCHECKED_CAST")
                onResult(
                    ComponentAnalysisCallResult.Failure(
                        code = "unknown",
                        message = throwable.message ?: "Unknown error"
                    ) as ComponentAnalysisCallResult<T>
                )
            }
        )
}
