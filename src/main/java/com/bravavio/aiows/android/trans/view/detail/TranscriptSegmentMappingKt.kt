/*
 * Converts between cached audio cards and render segments. On reading, cards are stably sorted by
 * begin time, so ties and missing times keep their input order, and each card keeps its stored
 * index. On writing, cards are renumbered by list position, so a round trip can change indexes.
 */
@file:JvmName("TranscriptSegmentMappingKt")

package com.bravavio.aiows.android.trans.view.detail

import com.bravavio.aiows.android.common.network.bean.RawTranscriptSegment
import com.bravavio.aiows.android.common.network.bean.getEffectiveSpeakerId
import com.bravavio.aiows.android.trans.bean.AudioCardTask

// ── segments 纯映射 ──────────────────

/**
 * 持久化卡片 → 渲染段：按开始时间升序（缺省按 0），`Card.index` 直接作为 segment index 透传。
 */
fun cachedCardsToRenderSegments(cards: List<AudioCardTask.Card>): List<RawTranscriptSegment> =
    cards.sortedBy { it.beginTime ?: 0L }.map { c ->
        RawTranscriptSegment(
            index = c.index,
            isFinal = c.isFinal,
            beginTime = c.beginTime,
            content = c.content,
            time = c.time,
            speaker = c.speaker,
            // 仅当显示名非空且不同于 speaker 时才带上
            speakerName = c.speakerName?.takeIf { it.isNotBlank() && it != c.speaker }
        )
    }

/**
 * 渲染段 → 落库卡片。
 * - `Card.index` = 段在列表中的位置。
 * - speakerId = getEffectiveSpeakerId(segment)。
 * - speakerName 仅在非空白时记录。
 * - beginTime / time 缺省时分别回退到 startMs / endMs。
 */
fun segmentsToPersistCards(segments: List<RawTranscriptSegment>): List<AudioCardTask.Card> =
    segments.mapIndexed { position, segment ->
        val effectiveSpeakerId = getEffectiveSpeakerId(segment)
        val displayName = segment.speakerName
        // A blank name becomes null. The name is not compared with the speaker id here, but
        // cachedCardsToRenderSegments drops it on reading if it equals the speaker.
        val recordedName = displayName?.takeIf { it.isNotBlank() }
        // An explicit beginTime wins over startMs. If both are null the card stores null, which
        // the read path sorts as 0.
        val beginTimeMs = segment.beginTime ?: segment.startMs
        // The end falls back to endMs the same way and is stored in the card's time field.
        val timeMs = segment.time ?: segment.endMs
        AudioCardTask.Card(
            index = position,
            speaker = effectiveSpeakerId,
            speakerName = recordedName,
            content = segment.content,
            beginTime = beginTimeMs,
            time = timeMs,
            isFinal = segment.isFinal
        )
    }
