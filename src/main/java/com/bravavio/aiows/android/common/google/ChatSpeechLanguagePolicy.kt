package com.bravavio.aiows.android.common.google

import com.bravavio.aiows.android.common.localization.UiLanguages

/**
 * Languages asked of speech recognition for chat voice input: the interface language first, with
 * the default UI language (English) as the alternative when the interface uses another one.
 */
object ChatSpeechLanguagePolicy {
    data class Languages(val primary: String, val alternatives: List<String>)

    fun forInterface(uiLanguage: String): Languages {
        val primary = UiLanguages.orFallback(uiLanguage).speechTag
        return Languages(primary, listOf(UiLanguages.fallback.speechTag) - primary)
    }
}
