package com.bravavio.aiows.android.trans.language

import android.util.Log

import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.voiceprint.VoiceprintRequestCache

import io.reactivex.rxjava3.core.Single

/**
 * Same tag as the per-card store, so both show under one log filter.
 */
private const val TAG = "TranscribeLanguage"

/** Transcription language lists, cached separately per [TranscribeLanguageMode]. */
object TranscriptionLanguageRepository {

    /**
     * One cache per enum entry, so getValue never misses for a valid mode.
     */
    private val caches = TranscribeLanguageMode.entries.associateWith { VoiceprintRequestCache<List<TranscribeLanguage>>() }

    fun cachedLanguages(mode: TranscribeLanguageMode): List<TranscribeLanguage> =
        caches.getValue(mode).read().orEmpty()

    /**
     * An empty list that was loaded still counts as loaded, unlike cachedLanguages, which returns
     * empty either way.
     */
    fun isLoaded(mode: TranscribeLanguageMode): Boolean = caches.getValue(mode).read() != null

    fun refresh(mode: TranscribeLanguageMode): Single<List<TranscribeLanguage>> = refreshLanguages(caches.getValue(mode)) {
        // Logs only the exception class and mode; the error still propagates to the caller.
        ApiClient.apiService.getTranscriptionLanguages(mode.query).doOnError {
            Log.w(TAG, "load transcription languages failed: mode=$mode ${it.javaClass.simpleName}")
        }
    }

    /** Clears the cached lists of every mode. */
    fun invalidate() {
        // Clears every mode, because a rejection does not say which list was stale.
        caches.values.forEach { it.clear() }
    }
}
