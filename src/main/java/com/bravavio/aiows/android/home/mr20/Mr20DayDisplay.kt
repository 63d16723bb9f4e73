/*
 * Decides whether cached day content still fits an updated card or an AI note language policy.
 * retainingDayDisplay carries a card's day display over to an updated card only if that display
 * was produced from the same title, info title and digest. forAiPolicy checks a day's AI note
 * language against the expected policy and marks the summary failed on a mismatch.
 */
package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.ainote.AiNoteLanguage
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RecordingDay
import com.bravavio.aiows.android.common.network.bean.RecordingDayDisplay
import com.bravavio.aiows.android.trans.sanitizeForEntity

/**
 * Returns false when there is no source; otherwise the title, info title and digest must all equal
 * the card's.
 */
internal fun RecordingDayDisplay.matchesSource(card: CardVo): Boolean {
    val source = source ?: return false
    return source.title == card.title &&
        source.infoTitle == card.payload.info?.title &&
        source.digest == card.payload.info?.digest
}

/**
 * Returns a sanitized copy of this card whose day display comes from original, or is null when
 * that display is in a non-output language or was built from different text.
 */
internal fun CardVo.retainingDayDisplay(original: CardVo, language: String): CardVo {
    val sanitized = sanitizeForEntity()
    // Keep the original day display only if it still describes this card.
    val retained = original.dayDisplay?.takeIf { retained ->
        AiNoteLanguage.isOutputLanguage(retained.language) && retained.matchesSource(this)
    }
    return sanitized.copy(dayDisplay = retained)
}

internal fun RecordingDay.forAiPolicy(expected: AiNoteLanguage?): RecordingDay {
    (keyEvents + otherEvents).forEach { it.sanitizeForEntity() }
    // A null policy skips the language check and leaves the day unchanged.
    if (expected == null) return this
    val actual = aiNoteLanguage
    // Without a recorded note language, only the app mode counts as a match; an expected
    // transcript mode, for example, then fails.
    val matched = if (actual == null) {
        expected.mode == "app"
    } else {
        actual.mode == expected.mode && actual.language == expected.language && when {
            // A single-source transcript only needs some output language as its content language;
            // every other case needs the exact daily target.
            expected.mode == "transcript" && contentLanguageReason == "single_source" ->
                AiNoteLanguage.isOutputLanguage(contentLanguage)
            else -> contentLanguage == expected.target(language, daily = true)
        }
    }
    if (!matched) {
        // Policy mismatch: mark the summary failed and drop the key events' day displays.
        return copy(
            summary = summary.copy("failed"),
            keyEvents = keyEvents.map { it.copy(dayDisplay = null) }
        )
    }
    return this
}
