/*
 * Maps AIGC SSE error code strings to localized string resource IDs. Null or unknown codes give
 * null, so the caller falls back to its own text.
 */
package com.bravavio.aiows.android.common.network

import com.bravavio.aiows.android.R

/**
 * AIGC SSE 错误码 → 界面文案 映射。
 *
 * 命中 code → 本地化文案资源；未命中 code → 返回 null，由调用方走通用错误文案。
 */
object SseErrorCopy {
    const val INFERENCE_PROCESSING_FAILED = "inference/processing-failed"
    const val LLM_BALANCE_EXHAUSTED = "llm/balance-exhausted"
    const val LLM_SERVICE_UNAVAILABLE = "llm/service-unavailable"
    const val LLM_RATE_LIMITED = "llm/rate-limited"
    const val INFERENCE_CONTEXT_BUILD_FAILED = "inference/context-build-failed"
    const val LLM_PROVIDER_ERROR = "llm/provider-error"

    /**
     * Matching is exact and case-sensitive. Two codes share the generic retry copy, and a null
     * errorCode reaches else.
     */
    fun messageResOrNull(errorCode: String?): Int? = when (errorCode) {
        LLM_BALANCE_EXHAUSTED -> R.string.sse_error_balance_exhausted
        LLM_SERVICE_UNAVAILABLE -> R.string.sse_error_service_unavailable
        LLM_RATE_LIMITED -> R.string.sse_error_rate_limited
        INFERENCE_CONTEXT_BUILD_FAILED -> R.string.sse_error_context_build_failed
        INFERENCE_PROCESSING_FAILED,
        LLM_PROVIDER_ERROR,
        -> R.string.sse_error_generic_retry
        else -> null
    }
}
