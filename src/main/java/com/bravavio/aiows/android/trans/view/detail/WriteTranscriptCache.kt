/*
 * Stores prepared transcript cards in the controller's cache and then pins the matching state. The
 * current predicate is checked before taking the write lock, again inside the lock and once more
 * before pinning, because the load can be superseded at any of these steps. With an owner the
 * replacement goes through replaceCardListIfCurrent with the same predicate, and without one it is
 * unconditional. Cancellation propagates, while any other exception is logged and swallowed.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.util.Log

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.VisibleReadSession
import com.bravavio.aiows.android.common.network.bean.RawTranscriptSegment
import com.bravavio.aiows.android.trans.bean.AudioCardTask

import java.util.concurrent.CancellationException

/** Writes the cards to the cache under its write lock, then pins the prepared transcript if still current. */
internal suspend fun writeTranscriptCache(
    current: () -> Boolean,
    controller: TranscriptController,
    displayTicket: VisibleReadSession.Ticket?,
    owner: AccountEpochToken?,
    segments: List<RawTranscriptSegment>,
    editVersion: String?,
    guardKey: String?,
    cards: List<AudioCardTask.Card>,
    recordingId: String,
    sessionId: String,
) {
    if (!current()) return
    try {
        controller.transCache.withWriteLock {
            // return@withWriteLock leaves only the lambda, so execution still reaches the pin
            // check and the log below.
            if (!current()) return@withWriteLock
            if (owner != null) {
                // Replace only while the owner is still current.
                controller.transCache.replaceCardListIfCurrent(
                    recordingId,
                    sessionId,
                    cards,
                    owner,
                    current,
                )
            } else {
                controller.transCache.replaceCardList(recordingId, sessionId, cards)
            }
        }
        // Pins are set only if the load is still current after the write.
        if (current()) {
            controller.preparedRawId = controller.currentRawTranscriptId()
            controller.preparedReadTicket = displayTicket
            controller.preparedOwner = owner
            // toList makes a new list, so the pin does not share the caller's list.
            controller.preparedSegments = segments.toList()
            controller.preparedEditVersion = editVersion
            guardKey?.let(TranscriptController.refreshGuard::markLoaded)
        }
        Log.d(
            "RecordingDetailV3",
            "persistTranscriptToCache: ${cards.size} cards -> recordingId=$recordingId sessionId=$sessionId",
        )
    } catch (ce: CancellationException) {
        // Rethrown so that coroutine cancellation is not caught and logged as a failure by the
        // handler below.
        throw ce
    } catch (e: Exception) {
        Log.e("RecordingDetailV3", "persistTranscriptToCache failed", e)
    }
}
