package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.trans.speaker.SpeakerBadge

/** 说话人建议项，携带标签与徽章。 */
data class SpeakerSuggestion(val label: String, val badge: SpeakerBadge)
