/*
 * Turns the component analysis and template endpoints of ApiClient.componentAnalysisApi into
 * Singles of ComponentAnalysisCallResult. Each call maps the body's success flag and payload to
 * Success, or to Failure built from the envelope's error fields with a per-operation fallback
 * message. Thrown errors go through onErrorReturn and mapComponentAnalysisError, which turns them
 * into Unauthorized or Failure, so subscribers get a result instead of an error signal. The one
 * exception is runAnalysis when consent is missing. subscribeUi runs a Single on the IO scheduler
 * and delivers the result on the Android main thread, turning any remaining error into a Failure
 * with code "unknown".
 */
package com.bravavio.aiows.android.common.network.componentanalysis

import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.AiConsentRequiredException
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.HttpErrors
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import retrofit2.HttpException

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
        // The consent check runs when runAnalysis is called, not when the Single is subscribed.
        // The injectable lambda replaces AiConsentGate.isAccepted() when a caller supplies one.
        if (!aiConsentAccepted()) {
            // This error is returned before onErrorReturn is attached, so it is not mapped.
            // Subscribers receive AiConsentRequiredException itself, or a Failure with code
            // "unknown" when they go through subscribeUi.
            return Single.error(AiConsentRequiredException())
        }

        // Retrofit reports non-2xx statuses as HttpException, which onErrorReturn handles. A 2xx
        // body can still carry success=false, so toRequiredDataResult checks the envelope.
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
    fun getLatest(rawTranscriptId: String): Single<ComponentAnalysisCallResult<ComponentAnalysisData?>> =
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
                    // A body with success=true but no template still counts as a failure.
                    val template = response.data?.template
                    if (template != null) {
                        // Only this branch yields Success; every other outcome is a Failure.
                        ComponentAnalysisCallResult.Success(template)
                    } else {
                        // The error object is usually absent in this case, so code and httpStatus
                        // are null and the message falls back to "Template save failed".
                        ComponentAnalysisCallResult.Failure(
                            code = response.error?.code,
                            message = response.error?.message ?: "Template save failed",
                            httpStatus = response.error?.httpStatus
                        )
                    }
                } else {
                    // For an error envelope with only a code, the code is kept and the message
                    // becomes "Template save failed".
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
            .map<ComponentAnalysisCallResult<List<ComponentAnalysisTemplate>>> { response ->
                if (response.success == true) {
                    // A missing templates field becomes an empty list, so callers cannot tell it
                    // apart from having no saved templates.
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
                    // Any payload in a successful delete response is ignored; only the success
                    // flag matters.
                    ComponentAnalysisCallResult.Success(Unit)
                } else {
                    // A missing or false success flag is treated the same as an explicit failure.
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
    fun <T> subscribeUi(
        single: Single<ComponentAnalysisCallResult<T>>,
        onResult: (ComponentAnalysisCallResult<T>) -> Unit
    ): Disposable = single.subscribeOn(Schedulers.io())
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

/**
 * Statuses whose business code can pass through mapComponentAnalysisError unchanged.
 */
private const val HTTP_CONFLICT = 409
private const val HTTP_TOO_MANY_REQUESTS = 429

/**
 * Success requires both success == true and non-null data. For example, {"success": true} with no
 * data becomes Failure(code=null, message="Component analysis failed", httpStatus=null).
 */
internal fun ComponentAnalysisResponse.toRequiredDataResult(): ComponentAnalysisCallResult<ComponentAnalysisData> =
    if (success == true && data != null) {
        ComponentAnalysisCallResult.Success(data)
    } else {
        ComponentAnalysisCallResult.Failure(
            code = error?.code,
            message = error?.message ?: "Component analysis failed",
            httpStatus = error?.httpStatus,
        )
    }

/**
 * Unlike toRequiredDataResult, success == true with null data yields Success(null), so callers of
 * getLatest must handle a missing analysis.
 */
internal fun ComponentAnalysisResponse.toLatestDataResult(): ComponentAnalysisCallResult<ComponentAnalysisData?> =
    if (success == true) {
        ComponentAnalysisCallResult.Success(data)
    } else {
        ComponentAnalysisCallResult.Failure(
            code = error?.code,
            message = error?.message ?: "Component analysis failed",
            httpStatus = error?.httpStatus,
        )
    }

/**
 * Checks run in order: 401 becomes Unauthorized, any other HttpException becomes a Failure
 * carrying the status, and everything else becomes code "network".
 */
internal fun <T> mapComponentAnalysisError(err: Throwable): ComponentAnalysisCallResult<T> =
    when {
        // 401 must be tested before the general HttpException branch, or it would become an
        // ordinary "http/401" Failure.
        err is HttpException && err.code() == 401 ->
            ComponentAnalysisCallResult.Unauthorized
        err is HttpException -> {
            // Keep the stable business code for known 409 and 429 cases
            // instead of collapsing them to http/<status>.
            val stableCode = when (err.code()) {
                // takeIf keeps only the one expected code. A 409 with any other business code, or
                // none, falls back to "http/409".
                HTTP_CONFLICT -> HttpErrors.businessCode(err)
                    ?.takeIf { it == "retranscribe_in_progress" }
                // This literal matches AI_ANALYSIS_EXHAUSTED_CODE, so changing one string means
                // changing the other. Example: a 429 with that business code keeps it as the code,
                // while a 429 without it gives "http/429".
                HTTP_TOO_MANY_REQUESTS -> HttpErrors.businessCode(err)
                    ?.takeIf { it == "quota/ai-analysis-exhausted" }
                else -> null
            }
            // err.message() is the HTTP status message. If it is empty or blank, "Network error"
            // is used. httpStatus is always the numeric code, such as 409.
            ComponentAnalysisCallResult.Failure(
                code = stableCode ?: "http/${err.code()}",
                message = err.message().orEmpty().ifBlank { "Network error" },
                httpStatus = err.code(),
            )
        }
        else ->
            ComponentAnalysisCallResult.Failure(
                code = "network",
                message = err.message?.takeIf { it.isNotBlank() } ?: "Network error",
            )
    }

/**
 * Private helper used by each repository call's onErrorReturn. T is inferred from the surrounding
 * Single's result type.
 */
private fun <T> Throwable.mapHttpError(): ComponentAnalysisCallResult<T> = mapComponentAnalysisError(this)
