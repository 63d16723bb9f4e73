package com.bravavio.aiows.android.trans.language

import com.bravavio.aiows.android.common.network.bean.TranscriptionLanguagesEnvelope
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.voiceprint.VoiceprintRequestCache
import io.reactivex.rxjava3.core.Single

/**
 * Shared failure returned both when the response has no selectable languages and when the fetch
 * errors, so neither case reaches the caller as an error.
 */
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
            if (languages != null) {
                MemoryResult.Success(languages)
            } else {
                // A null from selectable is treated as not loaded rather than as an empty menu.
                NOT_LOADED
            }
        }
        .onErrorReturn { NOT_LOADED },
    { it },
).map { read() ?: emptyList() }
