package com.bravavio.aiows.android.trans.adapter

import com.bravavio.aiows.android.trans.speaker.SpeakerBadge

/**
 * 说话人卡片列表的渲染数据。
 */
data class TranscriptSpeakerVo(
    val displayName: String,
    val timeText: String,
    val bodyText: String,
    val nameColor: Int,
    val badge: SpeakerBadge = SpeakerBadge.NONE,
    /** 译文；无则为 null。 */
    val translation: String? = null,
    /** 该条起始时刻（ms）；null 表示无从定位。 */
    val sourceStartMs: Long? = null,
)
