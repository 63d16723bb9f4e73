package com.bravavio.aiows.android.common.network.componentanalysis

import com.bravavio.aiows.android.common.network.HttpErrors
import retrofit2.HttpException

private const val HTTP_CONFLICT = 409
private const val HTTP_TOO_MANY_REQUESTS = 429

/**
 * Success needs both success == true and a non-null data; a true flag with null data still becomes
 * a Failure with the generic message.
 */
internal fun ComponentAnalysisResponse.toRequiredDataResult(): ComponentAnalysisCallResult<ComponentAnalysisData> =
    if (success == true && data != null) {
        ComponentAnalysisCallResult.Success(data)
    } else {
        ComponentAnalysisCallResult.Failure(
            errorCode = error?.code,
            message = error?.message ?: "Component analysis failed",
            httpStatus = error?.httpStatus,
        )
    }

/**
 * Unlike the required variant, success == true alone is enough, so Success may carry null data
 * when nothing exists yet.
 */
internal fun ComponentAnalysisResponse.toLatestDataResult(): ComponentAnalysisCallResult<ComponentAnalysisData?> =
    if (success == true) {
        ComponentAnalysisCallResult.Success(data)
    } else {
        ComponentAnalysisCallResult.Failure(
            errorCode = error?.code,
            message = error?.message ?: "Component analysis failed",
            httpStatus = error?.httpStatus,
        )
    }

internal fun <T> mapComponentAnalysisError(err: Throwable): ComponentAnalysisCallResult<T> =
    when {
        // A 401 maps to Unauthorized before the general HttpException branch; reordering would
        // turn it into a plain http/401 Failure.
        err is HttpException && err.code() == 401 ->
            ComponentAnalysisCallResult.Unauthorized
        err is HttpException -> {
            // Keep the stable business code for known 409 and 429 cases
            // instead of collapsing them to http/<status>.
            val stableCode = when (err.code()) {
                HTTP_CONFLICT -> HttpErrors.businessCode(err)
                    ?.takeIf { it == "retranscribe_in_progress" }
                HTTP_TOO_MANY_REQUESTS -> HttpErrors.businessCode(err)
                    ?.takeIf { it == "quota/ai-analysis-exhausted" }
                else -> null
            }
            ComponentAnalysisCallResult.Failure(
                errorCode = stableCode ?: "http/${err.code()}",
                message = err.message().orEmpty().ifBlank { "Network error" },
                httpStatus = err.code(),
            )
        }
        else ->
            ComponentAnalysisCallResult.Failure(
                errorCode = "network",
                message = err.message?.takeIf { it.isNotBlank() } ?: "Network error",
            )
    }

private fun <T> mapHttpError(err: Throwable): ComponentAnalysisCallResult<T> = mapComponentAnalysisError(err)
