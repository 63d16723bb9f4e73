package com.bravavio.aiows.android.ainote

import java.util.concurrent.CancellationException

suspend fun refreshAiNoteLanguagePreference(
    currentAppLanguage: () -> String,
    read: suspend () -> AiNoteLanguage,
    syncHint: suspend () -> AiNoteLanguage,
): AiNoteLanguage {
    val current = read()
    // A zero revision counts as never stored, so it is refreshed even when the app language
    // matches.
    if (current.revision != 0L && current.appLanguage == currentAppLanguage()) {
        return current
    }
    return try {
        syncHint()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        current
    }
}
