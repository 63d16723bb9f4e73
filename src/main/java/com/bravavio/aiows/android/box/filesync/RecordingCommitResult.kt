/*
 * Commit outcome: Success carries the imported event, while Rejected and Failed carry only a
 * reason string.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface RecordingCommitResult {
    data class Success(val event: ImportedRecordingEvent) : RecordingCommitResult

    data class Rejected(val reason: String) : RecordingCommitResult

    /** 提交失败及其原因 */
    data class Failed(val reason: String) : RecordingCommitResult
}
