package com.bravavio.aiows.android.voiceprint

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Learning-relevant facts read under one consistent snapshot rule.
 *
 * - contactsRecognitionEnabled: from [VoiceprintSettingsStore.contactsRecognitionEnabled]; the caller
 *   must handle `null` itself.
 * - authorizedContactIds: from [VoiceprintRepository.authorizedContactIds].
 * - pausedSessionId: from [RecordingLearningPauseStore.pausedFor], returned as is (`sessionId` or `null`).
 */
object VoiceprintFacts {

    /** Synchronous snapshot of the current facts. */
    fun snapshot(cardId: String?): LearningIntentFacts {
        // These are read straight from their stores with no lock, so the snapshot is consistent
        // only if nothing changes them while it is taken.
        val enabled = VoiceprintSettingsStore.contactsRecognitionEnabled
        val pausedSessionId = RecordingLearningPauseStore.pausedFor(cardId)
        return LearningIntentFacts(
            contactsRecognitionEnabled = enabled,
            authorizedContactIds = VoiceprintRepository.getAuthorizedContactIds(),
            recordingPaused = pausedSessionId
        )
    }

    /**
     * Warms the settings and summary caches in the background so a later [snapshot] can read them.
     * When recognition is enabled and [cardId] is not blank, also loads the recording pause for that card.
     *
     * Best-effort: results and failures are ignored.
     */
    fun prewarm(cardId: String?): Disposable =
        VoiceprintSettingsStore.loadCachedFirst()
            .flatMap { settings ->
                if (VoiceprintSettingsStore.contactsRecognitionEnabled != true) {
                    // With recognition off or unknown, the summary and pause are not loaded.
                    Single.just(settings)
                } else {
                    val summary = VoiceprintRepository.summary(true)
                    // A blank or null cardId skips the pause load and warms only the summary.
                    val pause = cardId?.takeIf { it.isNotBlank() }?.let { pauseState(it) }
                    if (pause != null) {
                        // The pause result is discarded; zip only makes both loads finish
                        // together.
                        Single.zip(summary, pause) { s, _ -> s }
                    } else {
                        summary
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .subscribe({ /* warmed */ }, { /* best-effort: never surface */ })

    /** Emits immediately when a pause is already known for [cardId]; otherwise loads it, ignoring load failures. */
    private fun pauseState(cardId: String): Single<Unit> =
        if (RecordingLearningPauseStore.pausedFor(cardId) != null) {
            Single.just(Unit)
        } else {
            // Errors become Unit so a failed pause load never fails the zip and drops the summary
            // warm-up.
            RecordingLearningPauseStore.load(cardId)
                .map { }
                .onErrorReturnItem(Unit)
        }

    /** Invalidate cached authorizations. */
    fun invalidateAuthorizations() {
        // Authorized contact ids come from the summary cache, so clearing that cache clears them.
        VoiceprintRepository.invalidateSummaryCache()
    }
}
