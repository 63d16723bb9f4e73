/*
 * Holds one long recording's review state as an immutable value, with a check that ties an entry
 * to a stored audio object.
 */
package com.bravavio.aiows.android.trans.longrecording

/**
 * Only key, owner, title and durationSeconds lack defaults, so an entry can be built from those
 * four and changed through copy.
 */
data class LongRecordingReviewEntry(
    val key: String,
    val owner: String,
    val title: String,
    val durationSeconds: Long,
    val cardId: String? = null,
    val objectKey: String? = null,
    val fileSize: Long = 0L,
    val recordingSource: Int? = null,
    val recordingSessionId: String? = null,
    val localPath: String? = null,
    val deviceFileKeys: List<String> = emptyList(),
    val taskId: String? = null,
    val sessionRequestJson: String? = null,
    val approved: Boolean = false,
    val retired: Boolean = false,
    val completed: Boolean = false,
    val discarded: Boolean = false,
    val restored: Boolean = false,
    val lifecycle: Long = 0L,
    val reviewOnRestore: Boolean = false,
    val error: String? = null,
    val deviceSources: List<LongRecordingDeviceSource>? = null,
    val confirmationRequestJson: String? = null,
    val confirmationState: String? = null,
    val confirmationGeneration: Long = 0L,
    val excludedAsrKeys: List<String>? = null,
    val sourceInstanceLocator: String? = null,
    val reimportPreparationTracked: Boolean? = null,
) {
    fun matchesAudio(card: String, objectKey: String): Boolean {
        // The this. prefix is needed because the parameter shadows the property; an entry with a
        // null cardId or objectKey never matches, since both arguments are non-null.
        return cardId == card && this.objectKey == objectKey
    }
}
