package com.bravavio.aiows.android.upload

import com.bravavio.aiows.android.common.network.TranscriptionQuotaGate
import com.bravavio.aiows.android.common.network.bean.RecordingSourceFailure
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Runs the backend-interaction steps of an upload. BOX uploads run only [bind].
 * PHONE_OFFLINE uploads run the object-key [patch] and [bind] concurrently and
 * combine both outcomes. Every other upload type runs only [patch].
 */
suspend fun executeUploadBackendSteps(
    uploadType: String,
    patch: suspend () -> OssOutcome,
    bind: suspend () -> OssOutcome,
): OssOutcome = when (uploadType) {
    "BOX" -> bind()
    "PHONE_OFFLINE" -> coroutineScope {
        // Both steps start before either is awaited, so they run concurrently; a thrown exception
        // from one cancels the other through the scope.
        val keyJob = async { patch() }
        val bindJob = async { bind() }
        combineOutcomes(keyJob.await(), bindJob.await())
    }
    else -> patch()
}

/**
 * Combines the results of the two concurrent backend steps. Priority: terminal
 * business rejects, then quota rejects, other business rejects, recoverable
 * failures, awaiting review, and finally success.
 */
private fun combineOutcomes(a: OssOutcome, b: OssOutcome): OssOutcome = when {
    // Terminal business rejects win even over the other step's quota reject, so a permanently
    // failed source is never parked for quota.
    a is OssOutcome.BusinessReject && RecordingSourceFailure.isTerminalReason(a.reason) -> a
    b is OssOutcome.BusinessReject && RecordingSourceFailure.isTerminalReason(b.reason) -> b
    a is OssOutcome.QuotaRejected -> a
    b is OssOutcome.QuotaRejected -> b
    a is OssOutcome.BusinessReject -> a
    b is OssOutcome.BusinessReject -> b
    a is OssOutcome.Recoverable -> a
    b is OssOutcome.Recoverable -> b
    // Review wins only when neither side failed; one Success plus one AwaitingReview yields
    // AwaitingReview.
    a is OssOutcome.AwaitingReview || b is OssOutcome.AwaitingReview -> OssOutcome.AwaitingReview
    else -> OssOutcome.Success
}

/**
 * Classify a BACKEND HTTP response into an [OssOutcome]. A terminal recording-source
 * business code is a [OssOutcome.BusinessReject]; 2xx succeeds; auth (401/403) and
 * 5xx retry via [OssOutcome.Recoverable]; when [quotaCapable], a quota rejection
 * parks via [OssOutcome.QuotaRejected]; any other 4xx is a [OssOutcome.BusinessReject];
 * anything else is [OssOutcome.Recoverable].
 */
fun classifyBackendHttpCode(
    code: Int,
    businessCode: String? = null,
    quotaCapable: Boolean = false,
): OssOutcome = when {
    // Checked before the status range, so a terminal business code fails the upload even on a 2xx
    // response.
    RecordingSourceFailure.isTerminal(businessCode) ->
        OssOutcome.BusinessReject("HTTP $code $businessCode")
    code in 200..299 -> OssOutcome.Success
    code == 401 || code == 403 ->
        OssOutcome.Recoverable("HTTP $code (auth, will retry)")
    code in 500..599 ->
        OssOutcome.Recoverable("HTTP $code server error")
    // Reached only for codes outside 2xx, 401, 403 and 5xx, so quota never overrides auth or
    // server retries.
    quotaCapable && TranscriptionQuotaGate.isQuotaRejection(code, businessCode) ->
        OssOutcome.QuotaRejected("HTTP $code${businessCode?.let { " $it" } ?: ""}")
    code in 400..499 ->
        OssOutcome.BusinessReject("HTTP $code${businessCode?.let { " $it" } ?: ""}")
    else ->
        OssOutcome.Recoverable("Unexpected HTTP $code")
}
