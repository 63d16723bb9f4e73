/*
 * Outcomes of one task stage; the coordinator invalidates the generation on `CANCELLED` and marks
 * every other outcome settled.
 */
package com.bravavio.aiows.android.box.filesync

enum class BoxOssStageResult {
    UPLOADED_NOW,
    OSS_PUT_SUCCEEDED_MARK_PENDING,
    ALREADY_UPLOADED,
    ALREADY_IMPORTED,
    RECOVERABLE_FAILURE,
    TERMINAL_FAILURE,
    CANCELLED,
    AWAITING_RECORDING_GROUP,
    NO_OSS_NEEDED
}
