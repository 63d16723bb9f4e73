/*
 * Maps one failed display read to a cause-safe UserVisibleIssue tagged with its page and phase, or
 * to nothing for cancellation. The issue helper picks a reason first from the exception type, then
 * from the phase, then from a last exception check. It attaches an evidence instance whose
 * summarySuffix renders only enum names.
 */
package com.bravavio.aiows.android.common.privacy

import com.google.gson.JsonParseException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * Cause-safe fetch, rendering, or protected-cache failure evidence for one
 * display read: only the page and phase, no bytes or resource identity.
 */
data class DisplayFailureEvidence(
    val page: Page,
    val phase: Phase,
) {
    enum class Page { HOME, FILTERED_HOME, NEXT_PAGE }
    enum class Phase { FETCH, ASSEMBLE, CACHE, CACHE_READ, RENDER }

    /**
     * The leading space lets this be appended straight onto an existing summary, e.g. NEXT_PAGE
     * and RENDER give " display_page=NEXT_PAGE display_phase=RENDER".
     */
    fun summarySuffix(): String = " display_page=${page.name} display_phase=${phase.name}"

    companion object {
        /** `null` only for cancellation, never a reportable display failure. */
        fun issue(
            page: Page,
            phase: Phase,
            error: Throwable?,
        ): UserVisibleIssue? {
            if (error is CancellationException) return null
            // Type checks come first, so a SocketTimeoutException, which is also an IOException,
            // yields TIMEOUT in every phase, and a JsonParseException yields DECODE even during
            // CACHE_READ.
            val reason = when (error) {
                is JsonParseException -> UserVisibleIssue.Reason.DECODE
                is SocketTimeoutException -> UserVisibleIssue.Reason.TIMEOUT
                is HttpException -> UserVisibleIssue.Reason.SERVER
                else -> when (phase) {
                    // A plain IOException or a null error gives READ_FAILED during CACHE_READ and
                    // WRITE_FAILED during CACHE; only the other phases reach the NETWORK, SERVER
                    // and INVALID_RESPONSE split, so a null error in FETCH becomes SERVER.
                    Phase.CACHE_READ -> UserVisibleIssue.Reason.READ_FAILED
                    Phase.CACHE -> UserVisibleIssue.Reason.WRITE_FAILED
                    else -> when (error) {
                        is IOException -> UserVisibleIssue.Reason.NETWORK
                        null -> UserVisibleIssue.Reason.SERVER
                        else -> UserVisibleIssue.Reason.INVALID_RESPONSE
                    }
                }
            }
            return UserVisibleIssue(
                stage = UserVisibleIssue.Stage.DISPLAY,
                reason = reason,
                display = DisplayFailureEvidence(page, phase),
            )
        }
    }
}
