/*
 * Checks that a raw transcript still equals the saved baselines, segment by segment in start-time
 * order.
 */
package com.bravavio.aiows.android.trans.edit

import com.bravavio.aiows.android.common.network.bean.RawTranscriptData
import com.bravavio.aiows.android.common.network.bean.getEffectiveSpeakerId

object TranscriptEditBaselinePolicy {
    /**
     * 本地 RAW 仍与基线一致时返回 true。按开始时间排序后逐段比对开始时间、正文、说话人及（基线有名字时）说话人名字。
     */
    fun matches(expected: List<TranscriptEditBaseline>, raw: RawTranscriptData): Boolean {
        // Uses the same start-time fallback as the comparison below; expected is zipped as given,
        // so it must already be in ascending start order.
        val segments = raw.segments.orEmpty().sortedBy { it.beginTime ?: it.startMs ?: 0L }
        if (segments.size != expected.size) return false
        segments.zip(expected).forEach { (segment, baseline) ->
            if ((segment.beginTime ?: segment.startMs ?: 0L) != baseline.startMs) return false
            if ((segment.content ?: "") != baseline.body) return false
            if ((segment.getEffectiveSpeakerId() ?: "") != baseline.speakerId) return false
            val expectedName = baseline.name
            // A null baseline name skips this check; a missing speaker entry fails it.
            if (expectedName != null && raw.speakers?.get(baseline.speakerId)?.name != expectedName) return false
        }
        return true
    }
}
