package com.bravavio.aiows.android.trans.view.detail

import com.bravavio.aiows.android.common.network.bean.RawTranscriptSegment

import kotlin.comparisons.compareValues

// Orders segments by begin time, falling back to the start offset and then to zero.
internal class SegmentBeginTimeComparator : Comparator<RawTranscriptSegment> {
    /**
     * A segment with neither begin time nor start offset sorts as zero, so it lands before every
     * timed segment; equal keys compare as 0.
     */
    override fun compare(a: RawTranscriptSegment, b: RawTranscriptSegment): Int =
        compareValues(a.beginTime ?: a.startMs ?: 0L, b.beginTime ?: b.startMs ?: 0L)
}
