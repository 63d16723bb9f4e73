package com.bravavio.aiows.android.trans.view

/** Orders editor source segments by beginTime; a missing beginTime counts as 0. */
internal class EditorSourceBeginTimeComparator : Comparator<com.bravavio.aiows.android.common.network.bean.RawTranscriptSegment> {
    /**
     * Missing beginTime compares as 0, so such segments sort before any with a positive time.
     */
    override fun compare(a: com.bravavio.aiows.android.common.network.bean.RawTranscriptSegment, b: com.bravavio.aiows.android.common.network.bean.RawTranscriptSegment) =
        (a.beginTime ?: 0L).compareTo(b.beginTime ?: 0L)
}
