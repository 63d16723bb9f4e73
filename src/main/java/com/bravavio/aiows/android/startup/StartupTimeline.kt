/*
 * Works out, for each elapsed time, the brand animation phase, whether a loading indicator shows,
 * and whether to wait, navigate or fall back. Callers pass elapsed time and route readiness to
 * advance repeatedly. The first NAVIGATE or FALLBACK is latched, and every later frame repeats it
 * with the full brand.
 */
package com.bravavio.aiows.android.startup

class StartupTimeline(
    private val reducedMotion: Boolean = false,
    private val minBrandMs: Long = MIN_BRAND_MS,
) {
    enum class BrandPhase { MARK_ONLY, REVEALING, FULL }
    enum class Action { WAIT, NAVIGATE, FALLBACK }
    data class Frame(val brandPhase: BrandPhase, val loadingVisible: Boolean, val action: Action)

    /**
     * Once set to anything but WAIT, it never changes for this instance.
     */
    private var committed: Action = Action.WAIT

    fun advance(elapsedMs: Long, routeReady: Boolean): Frame {
        val brandPhase = brandPhaseAt(elapsedMs)
        if (committed != Action.WAIT) return Frame(BrandPhase.FULL, false, committed)
        val action = when {
            // With defaults, a ready route at 900 ms gives NAVIGATE, and an unready route at 5000
            // ms gives FALLBACK.
            elapsedMs >= HARD_DEADLINE_MS && !routeReady -> Action.FALLBACK
            routeReady && elapsedMs >= minBrandMs -> Action.NAVIGATE
            else -> Action.WAIT
        }
        if (action != Action.WAIT) {
            committed = action
            return Frame(BrandPhase.FULL, false, action)
        }
        // The loader shows only while the route is unready from 1500 ms, for example at 1600 ms.
        return Frame(brandPhase, elapsedMs >= LOADING_THRESHOLD_MS && !routeReady, Action.WAIT)
    }

    fun committedAction(): Action = committed

    private fun brandPhaseAt(elapsedMs: Long): BrandPhase = when {
        reducedMotion -> BrandPhase.FULL
        elapsedMs < MARK_HOLD_MS -> BrandPhase.MARK_ONLY
        // With defaults: mark only below 200 ms, revealing from 200 to 499 ms, full from 500 ms.
        elapsedMs < MARK_HOLD_MS + REVEAL_DURATION_MS -> BrandPhase.REVEALING
        else -> BrandPhase.FULL
    }

    companion object {
        const val MARK_HOLD_MS = 200L
        const val REVEAL_DURATION_MS = 300L
        const val MIN_BRAND_MS = 800L
        const val LOADING_THRESHOLD_MS = 1_500L
        const val HARD_DEADLINE_MS = 5_000L
    }
}
