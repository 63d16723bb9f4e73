@file:JvmName("AiNoteLanguageKt")

package com.bravavio.aiows.android.ainote

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.readingText

// Card fields an AI note is built from, in a fixed order.
fun CardVo?.aiNoteSourceText() = listOf(
  this?.card_id,this?.title,this?.payload?.info?.title,this?.payload?.info?.summary,
  this?.payload?.info?.digest,this?.payload?.links?.rawTranscriptId,
  this?.payload?.info?.actionItems?.map { it.readingText() },
  this?.payload?.info?.speakers?.map { listOf(it.speakerId, it.speakerSummary, it.role, it.roleDisplay) },
)
