/*
 * Decides whether an empty final first page may replace cached cards. It waits briefly and then
 * fetches once more to confirm.
 */
package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.common.network.bean.CardsResponse

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * Re-checks a terminal first page without real cards before it replaces cached cards.
 */
object HomeFirstPageEmptyResolver {
    suspend fun resolve(
        initial: CardsResponse,
        hadCachedCards: Boolean,
        confirmationDelayMs: Long = 350L,
        confirmation: suspend () -> CardsResponse,
    ): HomeFirstPageResolution {
        // Pages with real cards or more to load, and cases with no cache to lose, pass through
        // unflagged.
        if (!initial.terminalRealEmpty()) return HomeFirstPageResolution(initial, false)
        if (!hadCachedCards) return HomeFirstPageResolution(initial, false)
        return try {
            if (confirmationDelayMs > 0) delay(confirmationDelayMs)
            val confirmed = confirmation()
            // A failed or throwing confirmation falls back to the first response unflagged, but
            // cancellation still propagates.
            if (!confirmed.success) {
                HomeFirstPageResolution(initial, false)
            } else {
                // Flagged only when the confirmation is also empty and final.
                HomeFirstPageResolution(confirmed, confirmed.terminalRealEmpty())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            HomeFirstPageResolution(initial, false)
        }
    }

    /**
     * Cards that SampleCards.isSample accepts do not count as real.
     */
    private fun CardsResponse.terminalRealEmpty(): Boolean =
        success && !has_more &&
            next_cursor.isNullOrBlank() && data!!.none { !SampleCards.isSample(it) }
}
