package com.bravavio.aiows.android.trans.view.detail

import com.bravavio.aiows.android.auth.AccountEpochToken

/** Clears the cached cards of this recording/session while the load is still current. */
internal suspend fun discardReplacedTranscriptWrite(
    current: () -> Boolean,
    controller: TranscriptController,
    recordingId: String,
    sessionId: String,
    owner: AccountEpochToken,
) {
    // Bail out early so a superseded load never touches the cache; the inner call checks again
    // through the same predicate.
    if (!current()) return
    controller.transCache.replaceCardListIfCurrent(
        recordingId,
        sessionId,
        emptyList(),
        owner,
        current,
    )
}
