package com.bravavio.aiows.android.common.service

import android.util.Log
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.CardResponse
import com.bravavio.aiows.android.trans.TransDatabaseCache
import com.bravavio.aiows.android.trans.bean.AudioCardTask
import io.reactivex.rxjava3.functions.Consumer
import java.util.Comparator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class PhoneRecordingService {
    private suspend fun afterLocalSourceRegistration(
        registration: Deferred<Boolean>?,
        owner: AccountEpochToken,
        session: String,
        onReady: suspend () -> Unit,
        stopOnUnavailable: Boolean,
    ) {
        // No pending registration counts as ready; a failed one as unavailable.
        val ready = try {
            registration?.await() ?: true
        } catch (t: CancellationException) {
            // Cancellation while this coroutine is still active comes from the registration
            // itself, so it counts as unavailable; only cancellation of this coroutine propagates.
            if (!currentCoroutineContext().isActive) throw t
            false
        } catch (t: Exception) {
            false
        }
        // Callbacks and ownership checks run on the main thread.
        withContext(Dispatchers.Main) {
            // Drop the result if ownership or the session changed during the await, so a stale
            // registration never reports or stops a newer recording.
            if (!ownsRecording(owner) || recordingSessionId != session) return@withContext
            if (ready) {
                onReady()
            } else {
                callback?.onError(getString(R.string.fig_recording_audio_load_failed))
                // With stopOnUnavailable false, the error is reported but the service keeps
                // running.
                if (stopOnUnavailable) stopSelfAfterStoppedSession()
            }
        }
    }

    private fun notifyIfOwned(then: () -> Unit) {
        if (ownsRecording()) then()
    }

    private suspend fun awaitCompletion(completion: CompletableDeferred<Unit>) {
        completion.await()
    }

    private suspend fun backfillTranscriptCache(
        cache: TransDatabaseCache,
        cid: String,
        finals: List<AudioCardTask.Card>,
        owner: AccountEpochToken,
    ) {
        // Cache failures are only logged; a failed backfill never interrupts the recording flow.
        try {
            // The ownership check is passed into the cache so the write can be abandoned if
            // ownership changes mid-write; cid is given for both id arguments.
            cache.cacheCardList(cid, cid, finals, { ownsRecording(owner) })
        } catch (t: Exception) {
            Log.w("PhoneRecordingService", "backfillTranscriptCache failed", t)
        }
    }

    private suspend fun cacheFinalSegment(
        cache: TransDatabaseCache,
        cid: String,
        card: AudioCardTask.Card,
        owner: AccountEpochToken,
    ) {
        // A failed write of one final segment is logged and skipped, not retried.
        try {
            cache.cacheCard(cid, cid, card, { ownsRecording(owner) })
        } catch (t: Exception) {
            Log.w("PhoneRecordingService", "cacheFinalSegment failed", t)
        }
    }

    // Orders cards by segment begin time; a missing begin time sorts as 0.
    private class CardBeginTimeComparator : Comparator<AudioCardTask.Card> {
        override fun compare(o1: AudioCardTask.Card, o2: AudioCardTask.Card): Int {
            // Equal or both-missing begin times compare as 0, so a stable sort keeps their
            // incoming order.
            return (o1.beginTime ?: 0L).compareTo(o2.beginTime ?: 0L)
        }
    }

    private class DeleteCardOkConsumer(
        private val reason: String,
        private val pendingCardId: String,
    ) : Consumer<CardResponse> {
        @Throws(Throwable::class)
        override fun accept(it: CardResponse) {
            // Only logs; no state is changed after a successful delete.
            Log.d("PhoneRecordingService", "$reason deleteCard ok: $pendingCardId")
        }
    }

    private class DeleteCardFailedConsumer(
        private val reason: String,
        private val pendingCardId: String,
    ) : Consumer<Throwable> {
        @Throws(Throwable::class)
        override fun accept(e: Throwable) {
            Log.w("PhoneRecordingService", "$reason deleteCard failed: $pendingCardId", e)
        }
    }
}
