package com.bravavio.aiows.android.common.network.componentanalysis

/**
 * A component analysis call ends in one of three results: success with data, unauthorized, or
 * failure.
 */
sealed class ComponentAnalysisCallResult<out T> {
    data class Success<T>(val data: T) : ComponentAnalysisCallResult<T>()
    /**
     * Its type argument is Nothing, so with out T this single object fits any result type.
     */
    object Unauthorized : ComponentAnalysisCallResult<Nothing>()
    data class Failure(
        val code: String?,
        val message: String,
        val httpStatus: Int? = null
    ) : ComponentAnalysisCallResult<Nothing>()
}
