package com.bravavio.aiows.android.trans.language

import java.util.Locale

/**
 * Renders a recognized language code as a short, localized name for a footer line (via [appendTo]).
 * Names are resolved in the device UI [uiLocale].
 */
internal object RecognizedLanguage {
    /** Name of the recognized language in [uiLocale], or null when unknown or the same as the UI language. */
    fun labelFor(sourceLanguage: String?, uiLocale: Locale): String? {
        // Both sides compare as lowercase base subtags, so "EN-us" against an English UI locale
        // yields null.
        val recognized = languageOf(sourceLanguage) ?: return null
        // The speaker matches the device language — nothing worth calling out.
        if (recognized == uiLocale.language) return null
        return nameOf(recognized, uiLocale)
    }

    /**
     * Localized display name of a BCP-47 subtag in [uiLocale] (e.g. `en` under an `en` UI → `English`).
     * Null when [languageCode] is blank/"auto" or yields no name.
     */
    fun nameOf(languageCode: String?, uiLocale: Locale): String? {
        val language = languageOf(languageCode) ?: return null
        // Only the base language is looked up, so region and script never appear in the name.
        val name = Locale.forLanguageTag(language).getDisplayLanguage(uiLocale)
        // A missing name comes back empty or echoing the raw tag — treat it as no name.
        if (name.isBlank() || name.equals(language, ignoreCase = true)) return null
        // Some locales return lowercase language names; only the first letter is titlecased, using
        // the UI locale's rules.
        return name.replaceFirstChar { token ->
            if (token.isLowerCase()) token.titlecase(uiLocale) else token.toString()
        }
    }

    /** Appends [label] to [dateLine] with a separator; returns [dateLine] unchanged when [label] is null. */
    fun appendTo(dateLine: String, label: String?): String =
        label?.let { "$dateLine$SEPARATOR$it" } ?: dateLine

    /**
     * Normalizes a language code/tag to its lowercase base language subtag ("zh-Hans", "ZH_CN" → "zh"),
     * or null for blank/"auto".
     */
    private fun languageOf(code: String?): String? =
        code?.trim()?.lowercase()?.takeUnless { it.isEmpty() || it == "auto" }
            ?.replace('_', '-')
            ?.let { Locale.forLanguageTag(it).language }
            ?.takeIf { it.isNotEmpty() }

    /**
     * Spaces around the middle dot keep the label apart from the date text.
     */
    private const val SEPARATOR = " · "
}
