/*
 * Outcome of one upload work run, later mapped to a WorkManager Result.
 */
package com.bravavio.aiows.android.upload

internal enum class AudioUploadWorkOutcome {
    COMPLETE,
    RETRY,
    PAUSED,
}
