package com.bravavio.aiows.android.trans.longrecording

data class LongRecordingCompletionCandidate(
    val key: String,
    val lifecycle: Long,
    val cardId: String?,
    val objectKey: String?,
    val taskId: String?,
    val title: String,
    val durationSeconds: Long,
    val origin: LongRecordingReviewOrigin,
    val rawId: String? = null,
    val displayedRawId: String? = null,
    val dismissed: Boolean = false,
    val attempted: Boolean = false,
    val accepted: Boolean = false,
    val deviceFileKeys: List<String> = emptyList()
) {
    val unread: Boolean
        get() = !dismissed && rawId != null && displayedRawId != rawId
}
