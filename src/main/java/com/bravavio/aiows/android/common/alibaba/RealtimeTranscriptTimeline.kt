/*
 * Maps per-session transcript indices and times onto one continuous timeline across consecutive
 * meetings. map applies the current time offset and any earlier audio skips, and records running
 * maxima. startNextMeeting turns those maxima into the next meeting's base, and skipAudio pins
 * each skip at the latest raw time seen. All three methods are synchronized on the instance.
 */
package com.bravavio.aiows.android.common.alibaba

import kotlin.math.max

class RealtimeTranscriptTimeline {
    data class Position(val index: Int, val beginTimeMs: Long, val timeMs: Long)

    private class Skip(val fromRawTimeMs: Long, var skippedMs: Long)

    private val skips = ArrayList<Skip>()
    private var indexBase: Int? = null
    private var firstRawIndex: Int? = null
    private var timeOffsetMs = 0L
    private var maxRawTimeMs = 0L
    private var maxIndex: Int? = null
    private var maxTimeMs = 0L

    @Synchronized
    fun map(index: Int, beginTimeMs: Long, timeMs: Long): Position {
        val base = indexBase
        val mappedIndex = if (base == null) {
            index
        } else {
            // After a restart, the first raw index seen becomes the origin. With base 8, raw 0
            // maps to 8 and raw 3 maps to 11, and any lower raw index is clamped to 8.
            val first = firstRawIndex ?: index.also { firstRawIndex = it }
            (base + (index - first)).coerceAtLeast(base)
        }
        // Only skips recorded at or before the segment's start count. A 2,000 ms skip at raw 5,000
        // adds 2,000 to a segment beginning at 6,000, but nothing to one beginning at 4,000.
        val offset = timeOffsetMs + skips.sumOf { skip ->
            if (beginTimeMs >= skip.fromRawTimeMs) skip.skippedMs else 0L
        }
        val position = Position(
            index = mappedIndex,
            beginTimeMs = beginTimeMs + offset,
            timeMs = timeMs + offset,
        )
        maxRawTimeMs = max(maxRawTimeMs, max(beginTimeMs, timeMs))
        maxIndex = max(maxIndex ?: mappedIndex, mappedIndex)
        maxTimeMs = max(maxTimeMs, max(position.beginTimeMs, position.timeMs))
        return position
    }

    @Synchronized
    fun startNextMeeting(audioOffsetMs: Long) {
        // Taking the larger value keeps the new meeting from starting before any time already
        // returned. With maxTimeMs 90,000 and an audio offset of 60,000, the offset becomes
        // 90,000.
        timeOffsetMs = max(audioOffsetMs, maxTimeMs)
        // If no segment was ever mapped, indexBase stays null and the next meeting passes raw
        // indices through unchanged.
        indexBase = maxIndex?.plus(1)
        firstRawIndex = null
        maxRawTimeMs = 0L
        skips.clear()
    }

    @Synchronized
    fun skipAudio(skippedMs: Long) {
        if (skippedMs <= 0) return
        val last = skips.lastOrNull()
        // Skips reported with no newer raw time in between share one start point, so they are
        // summed into the same entry.
        if (last != null && last.fromRawTimeMs == maxRawTimeMs) {
            last.skippedMs += skippedMs
        } else {
            skips += Skip(fromRawTimeMs = maxRawTimeMs, skippedMs = skippedMs)
        }
    }
}
