/*
 * Result of preparing a selection of recordings: either a ready selection or the single reason it
 * is blocked.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface LocalRecordingCloudPreparation {
    data class Ready(
        val selection: LocalRecordingCloudSelection,
    ) : LocalRecordingCloudPreparation

    data class Blocked(
        val reason: LocalRecordingCloudSelectionBlock,
    ) : LocalRecordingCloudPreparation
}
