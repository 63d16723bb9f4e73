/*
 * Maps a meter level to a bar amplitude: nothing at or below the floor, the rest rescaled to 0..1
 * and square-rooted, so level 0.51 gives about 0.71.
 */
package com.bravavio.aiows.android.common.audio

import kotlin.math.sqrt

object RecordingLevelDisplayPolicy {
    private const val SILENCE_FLOOR = 0.02f

    /** Expands only the bar range. */
    fun amplitude(level: Float, running: Boolean): Float {
        if (!running || !level.isFinite() || level <= SILENCE_FLOOR) return 0f
        val normalized = (level.coerceAtMost(1f) - SILENCE_FLOOR) / (1f - SILENCE_FLOOR)
        return sqrt(normalized)
    }
}
