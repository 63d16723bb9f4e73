/*
 * Streams cached transcript cards for one recording and session, passing at most the latest value
 * from each 400 ms window onward. Empty lists are skipped so the current render stays. Other lists
 * become segments for the controller.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.sample

internal class ObserveTranscriptBlock(
    private val controller: TranscriptController,
    private val recordingId: String,
    private val sessionId: String
) {
    /**
     * Suspends until the cache flow ends. An upstream error is logged, and collection then stops
     * instead of rethrowing.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        controller.transCache.observeCardList(recordingId, sessionId)
            // 合并高频更新：每 400ms 采样一次再渲染
            .sample(400)
            .catch { e -> Log.e("RecordingDetailV3", "transcript observe flow failed", e) }
            .collect { cached ->
                if (cached.isEmpty()) return@collect
                controller.renderSegments(cachedCardsToRenderSegments(cached))
            }
    }
}
