/*
 * Enumerates the block reasons as plain constants, with no attached data or behavior.
 */
package com.bravavio.aiows.android.box.filesync

enum class ImportedRecordingCloudReleaseBlockReason {
    AI_CONSENT_REQUIRED,
    OWNER_UNAVAILABLE,
    LEDGER_ROW_MISSING,
    RELEASE_NOT_REQUESTED,
    SOURCE_NOT_ALLOWED,
    OWNER_MISMATCH,
    LOCAL_AUDIO_MISSING,
}
