/*
 * Immutable row for one speaker insight. id is the dedupe key, and each translation node id is
 * paired with the source text it translates.
 */
package com.bravavio.aiows.android.trans.view.detail

import com.bravavio.aiows.android.trans.speaker.SpeakerBadge

data class SpeakerInsightPresentation(
    val id: String,
    val name: String,
    val summary: String,
    val contactCardId: String?,
    val badge: SpeakerBadge = SpeakerBadge.NONE,
    val isSelf: Boolean = false,
    val role: String? = null,
    val speakerId: String? = null,
    val roleTranslationNodeId: String? = null,
    val nameUsesRole: Boolean = false,
    val summaryTranslationNodeId: String? = null,
    val summaryTranslationSource: String? = null,
) {
    /**
     * When built by SpeakerInsightPolicy, contactCardId is already trimmed and non-empty, so null
     * is the only missing case.
     */
    val openable: Boolean get() = contactCardId != null && !badge.isPending
}
