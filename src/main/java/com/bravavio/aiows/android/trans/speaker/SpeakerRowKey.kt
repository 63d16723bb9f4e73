package com.bravavio.aiows.android.trans.speaker

import java.util.Locale

/**
 * Stable key for collapsing transcript rows into one legend chip.
 *
 * Pending rows key by `speakerId`. Otherwise rows merge by contact card, then
 * by normalized name. Role-only and placeholder rows never collide on a shared
 * label (for example `主人`) and therefore key by `speakerId`.
 */
object SpeakerRowKey {
    fun of(
        speakerId: String,
        cleanName: String,
        labelSource: SpeakerLabelSource,
        contactCardId: String?,
        badge: SpeakerBadge = SpeakerBadge.NONE,
    ): String = when {
        // A pending badge comes first so a pending row never merges, even one with a contact card.
        badge.isPending -> "s:$speakerId"
        !contactCardId.isNullOrBlank() -> "c:$contactCardId"
        // Names are trimmed and lowercased with Locale.ROOT, so "Ann " and "ann" share one chip.
        labelSource == SpeakerLabelSource.NAME -> "n:${cleanName.trim().lowercase(Locale.ROOT)}"
        else -> "s:$speakerId"
    }
}
