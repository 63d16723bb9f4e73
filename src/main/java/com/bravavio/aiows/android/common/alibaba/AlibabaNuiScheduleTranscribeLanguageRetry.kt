package com.bravavio.aiows.android.common.alibaba

import kotlinx.coroutines.delay

/**
 * Body of [AlibabaNui.scheduleTranscribeLanguageRetry]'s launched
 * coroutine: sleep [delayMs], then re-issue
 * [AlibabaNui.reconcileTranscribeLanguage].
 */
internal suspend fun AlibabaNui.scheduleTranscribeLanguageRetrySequence(delayMs: Long) {
    // delay() is cancellable, so cancelling the job skips the reconcile.
    delay(delayMs)
    reconcileTranscribeLanguage()
}
