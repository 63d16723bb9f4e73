/*
 * Lists the reasons a recording selection can be blocked.
 */
package com.bravavio.aiows.android.box.filesync

enum class LocalRecordingCloudSelectionBlock {
    SESSION_NOT_ENDED,
    INCOMPLETE_IMPORT,
    IDENTITY_CHANGED,
    NO_RECEIVED_AUDIO,
}
