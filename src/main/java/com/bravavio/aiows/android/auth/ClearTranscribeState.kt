/*
 * Resets transcription state for an account switch in a fixed order: per-recording transcribe
 * languages, then the transcription language repository is invalidated, then dismissed
 * retranscribe failures are cleared.
 */
package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.trans.language.RecordingTranscribeLanguages
import com.bravavio.aiows.android.trans.language.TranscriptionLanguageRepository
import com.bravavio.aiows.android.trans.retranscribe.RetranscribeDismissedFailures

suspend fun clearTranscribeState() {
    RecordingTranscribeLanguages.clearAll()
    TranscriptionLanguageRepository.invalidate()
    RetranscribeDismissedFailures.clearAll()
}
