/*
 * Orders raw transcript segments by begin time and treats a missing begin time as 0.
 */
package com.bravavio.aiows.android.trans.view.detail

import com.bravavio.aiows.android.common.network.bean.RawTranscriptSegment

internal class PrepareForEditorSegmentComparator<T : Any?> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        // Every item must be a non-null RawTranscriptSegment, otherwise the cast throws.
        val av = (a as RawTranscriptSegment).beginTime ?: 0L
        val bv = (b as RawTranscriptSegment).beginTime ?: 0L
        return compareValues(av, bv)
    }
}
