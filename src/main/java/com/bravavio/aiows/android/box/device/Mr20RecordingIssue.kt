/*
 * Lists the two MR20 recording problems: a general error or full storage.
 */
package com.bravavio.aiows.android.box.device

enum class Mr20RecordingIssue {
    RECORDING_ERROR,
    STORAGE_FULL,
}
