/*
 * Keeps the recording learning pause state for one card in a request cache. The cache fills from a
 * load, from a patch response, or from a local seed for a new card; clearCacheForAccountSwitch
 * empties it.
 */
package com.bravavio.aiows.android.voiceprint

import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.memory.network.bean.VoiceprintRecordingPauseBean

import io.reactivex.rxjava3.core.Single

object RecordingLearningPauseStore {
    private data class Entry(val cardId: String, val paused: Boolean)

    private val cache = VoiceprintRequestCache<Entry>()

    /**
     * Gives an answer only when the cached entry belongs to the requested card; any other card, or
     * an empty cache, returns null, which callers treat as unknown.
     */
    fun pausedFor(cardId: String?): Boolean? =
        cache.read()?.takeIf { it.cardId == cardId }?.paused

    fun load(cardId: String): Single<MemoryResult<VoiceprintRecordingPauseBean>> =
        cache.request(MemoryRepository.getRecordingLearningPause(cardId), {
            Entry(cardId, it.learningPaused)
        })

    fun setPaused(cardId: String, paused: Boolean): Single<MemoryResult<VoiceprintRecordingPauseBean>> =
        cache.request(
            MemoryRepository.patchRecordingLearningPause(cardId, paused),
            { Entry(cardId, it.learningPaused) },
            supersedesReads = true,
        )

    fun rememberFreshCard(cardId: String) {
        cache.remember(Entry(cardId, paused = false))
    }

    fun clearCacheForAccountSwitch() = cache.clear()
}
