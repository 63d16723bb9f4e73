/*
 * Stores one transcribe language selection per card in a CappedStringTable, which is persisted as
 * a single shared-preferences string under one key. put and of catch storage failures; put logs
 * them and of returns null. rejected reports telemetry and clears every mode's cached language
 * list before storing the fallback. clearAll removes the whole persisted key.
 */
package com.bravavio.aiows.android.trans.language

import android.util.Log

import com.bravavio.aiows.android.common.service.RecordingTelemetry
import com.bravavio.aiows.android.common.utils.CappedStringTable
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

private const val TAG = "TranscribeLanguage"

object RecordingTranscribeLanguages {

    private val table = CappedStringTable(
        read = { SharedPreferencesUtil.getString("recording_transcribe_languages", "") },
        write = { SharedPreferencesUtil.putString("recording_transcribe_languages", it) },
    ) { Log.w(TAG, "restore transcribe languages failed: ${LogRedact.decodeFailure(it)}") }

    fun put(cardId: String, selection: String?) {
        runCatching { table.put(cardId, selection) }.onFailure {
            Log.w(TAG, "persist transcribe language failed: ${it.javaClass.simpleName}")
        }
    }

    /**
     * A failed read returns null, the same as a card with nothing stored.
     */
    fun of(cardId: String): String? = runCatching { table.of(cardId) }.getOrNull()

    /**
     * The card rejected [rejected]: report it, clear the cached language lists and store
     * [fallback] for the card when [cardId] is not blank.
     */
    fun rejected(cardId: String?, rejected: String, fallback: String?) {
        RecordingTelemetry.report("transcribe_language_rejected", "language=$rejected fallback=$fallback card=$cardId")
        TranscriptionLanguageRepository.invalidate()
        // A null or blank cardId skips only the store; the report and the cache clearing still
        // run.
        cardId?.takeIf { it.isNotBlank() }?.let { put(it, fallback) }
    }

    fun clearAll() {
        runCatching { SharedPreferencesUtil.removeKey("recording_transcribe_languages") }
    }
}
