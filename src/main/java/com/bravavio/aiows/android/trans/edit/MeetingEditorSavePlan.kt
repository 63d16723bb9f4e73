package com.bravavio.aiows.android.trans.edit

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.trans.speaker.SpeakerJudgment

/** 会议编辑器整单提交计划：文本段、说话人快照、单段说话人修改及编辑上下文。 */
data class MeetingEditorSavePlan(
    val cardId: String,
    val owner: AccountEpochToken,
    val rawId: String?,
    val title: String?,
    val segments: List<EditorTextSubmission>,
    val speakers: EditorSpeakerDraft.Snapshot,
    val singles: List<EditorSingleSpeakerSubmission>,
    val expectedSpeakers: Map<String, SpeakerJudgment>,
    val editContext: TranscriptEditContext? = null,
    val recoveringText: Boolean = false,
)
