package com.bravavio.aiows.android.trans.speaker

/** 聚类内一个 `speaker_id` 及其当前名。 */
data class BatchSpeakerMember(
    val speakerId: String,
    val currentName: String,
)
