/*
 * Handles one transcript load response. It drops the response unless the load is still current and
 * the controller still shows the same raw transcript id. On success it records each speaker's
 * enrollment status, merges the speakers into the index, sorts the segments by begin time and
 * passes them to persistTranscriptToCache, along with a lambda that repeats the currency check
 * when the write happens. An unsuccessful response only notifies the data loader and logs.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.util.Log

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.VisibleReadSession
import com.bravavio.aiows.android.common.network.bean.RawTranscriptResponse
import com.bravavio.aiows.android.trans.speaker.mergeSpeakerJudgments
import com.bravavio.aiows.android.trans.speaker.toSpeakerJudgment

import io.reactivex.rxjava3.functions.Consumer

internal class TranscriptLoadConsumer<T : Any>(
    private val controller: TranscriptController,
    private val rawId: String,
    private val guardKey: String,
    private val ticket: VisibleReadSession.Ticket,
    private val owner: AccountEpochToken,
    private val account: AccountEpochGate.Snapshot,
    private val accountGate: AccountEpochGate,
) : Consumer<RawTranscriptResponse> {

    override fun accept(response: RawTranscriptResponse) {
        if (!loadTranscriptCurrent(controller, ticket, account, accountGate, owner)) return
        // A load that is still current is also dropped if another transcript id was selected in
        // the meantime, so a late response cannot overwrite the newer one.
        if (!controller.isCurrentTranscript(rawId)) {
            Log.w(
                "RecordingDetailV3",
                "loadTranscript: transcript replaced while loading, drop stale response",
            )
            return
        }
        // success must be exactly true. A null or false flag, or missing data, takes the failure
        // branch.
        if (response.success == true && response.data != null) {
            controller.activity.dataLoader.onTranscriptLoadSucceeded()
            response.data?.speakers?.let { speakers ->
                // Voiceprint enrollment status per speaker id, skipping speakers without one.
                controller.enrollStatusBySpeakerId = speakers.mapNotNull { (id, speaker) ->
                    speaker.voiceprintEnrollStatus?.let { id to it }
                }.toMap()
                // Merge the response's speakers into the existing index.
                val fallback = speakers.mapValues { (_, speaker) ->
                    speaker.toSpeakerJudgment()
                }
                val merged = mergeSpeakerJudgments(fallback, controller.speakersIndex.orEmpty())
                // The index is reassigned only when the merge changes it, so an equal result
                // leaves the existing object in place.
                if (merged != controller.speakersIndex) controller.speakersIndex = merged
            }
            val segments = response.data?.segments.orEmpty()
            // Empty segments still count as a successful load, and the speakers are still updated,
            // but the cache is left untouched.
            if (segments.isEmpty()) {
                Log.w("RecordingDetailV3", "loadTranscript: segments empty")
                return
            }
            // A missing begin time sorts as 0, so those segments come first. sortedBy is stable,
            // so ties keep the response order.
            val sorted = segments.sortedBy { it.beginTime ?: 0L }
            // The cache write and pins are applied only while this load is still current.
            controller.persistTranscriptToCache(
                sorted,
                guardKey,
                { loadTranscriptCurrent(controller, ticket, account, accountGate, owner) },
                ticket,
                owner,
                response.data?.editVersion,
            )
        } else {
            controller.activity.dataLoader.onTranscriptLoadFailed()
            Log.w("RecordingDetailV3", "loadTranscript: response unsuccessful")
        }
    }
}
