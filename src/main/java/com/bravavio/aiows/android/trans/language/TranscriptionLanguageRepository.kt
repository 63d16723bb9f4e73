/*
 * Loads the transcription language lists from the server and caches one list per
 * TranscribeLanguageMode. refresh passes the mode's query to the API. refreshLanguages turns the
 * response into a MemoryResult: a success holds the list filtered by
 * TranscribeLanguages.selectable, and an unsuccessful envelope or a request error becomes
 * NOT_LOADED. The caller then gets the list read back from the cache, or an empty list.
 */
package com.bravavio.aiows.android.trans.language

import android.util.Log
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.TranscriptionLanguagesEnvelope
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.voiceprint.VoiceprintRequestCache
import io.reactivex.rxjava3.core.Single

private const val TAG = "TranscribeLanguage"

/** Transcription language lists, cached separately per [TranscribeLanguageMode]. */
object TranscriptionLanguageRepository {

    /**
     * There is one cache per enum entry, so getValue finds a cache for every mode.
     */
    private val caches = TranscribeLanguageMode.entries.associateWith { VoiceprintRequestCache<List<TranscribeLanguage>>() }

    fun cachedLanguages(mode: TranscribeLanguageMode): List<TranscribeLanguage> =
        caches.getValue(mode).read().orEmpty()

    /**
     * This tells a list that was never loaded (null) apart from a loaded empty list, which
     * cachedLanguages returns as empty in both cases.
     */
    fun isLoaded(mode: TranscribeLanguageMode): Boolean = caches.getValue(mode).read() != null

    fun refresh(mode: TranscribeLanguageMode): Single<List<TranscribeLanguage>> = caches.getValue(mode).refreshLanguages {
        ApiClient.apiService.getTranscriptionLanguages(mode.query).doOnError {
            Log.w(TAG, "load transcription languages failed: mode=$mode ${it.javaClass.simpleName}")
        }
    }

    /** Clears the cached lists of every mode. */
    fun invalidate() {
        caches.values.forEach { it.clear() }
    }
}

private val NOT_LOADED = MemoryResult.Failure(
    "transcription-languages/not-loaded",
    "",
)

/**
 * Fetches the language menu through the cache. A failed or incompatible
 * response yields a failure result; the cached list is then read back.
 */
fun VoiceprintRequestCache<List<TranscribeLanguage>>.refreshLanguages(
    fetch: () -> Single<TranscriptionLanguagesEnvelope>,
): Single<List<TranscribeLanguage>> = request(
    Single
        .defer(fetch)
        .map { response ->
            val languages = TranscribeLanguages.selectable(response)
            // selectable returns null only for an unsuccessful envelope, so an empty option list
            // still counts as a success.
            if (languages != null) {
                MemoryResult.Success(languages)
            } else {
                NOT_LOADED
            }
        }
        .onErrorReturn { NOT_LOADED },
    { it },
).map { read() ?: emptyList() }
