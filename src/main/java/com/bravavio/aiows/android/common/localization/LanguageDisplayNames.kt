package com.bravavio.aiows.android.common.localization

import java.util.Locale

/** Formats language labels from the shared display catalog. */
object LanguageDisplayNames {

    private val names = LanguageDisplayCatalog.entries.associateBy(LanguageDisplayCatalog.Entry::code)

    /**
     * A registry language absent from the catalog's interface languages, or an unknown tag, shows
     * labels in English.
     */
    fun interfaceCode(language: String): String =
        UiLanguages.of(language)?.code?.takeIf { it in LanguageDisplayCatalog.interfaceLanguages } ?: "en"

    /** Normalizes a language tag to a catalog key; Traditional Chinese maps to `zh_tw`. */
    private fun targetCode(language: String): String {
        val tag = language.replace('_', '-')
        val locale = Locale.forLanguageTag(tag)
        // Traditional Chinese is detected by script or region, so "zh-TW" and "zh-Hant" both give
        // "zh_tw" while plain "zh" stays "zh".
        if (locale.language == "zh" && UiLanguages.match(locale)?.script == "Hant") return "zh_tw"
        return tag.lowercase(Locale.ROOT).substringBefore('-')
    }

    /** Returns the native name, followed by the name in the interface language when they differ. */
    fun name(code: String, interfaceLanguage: String, nativeName: String? = null): String {
        val target = targetCode(code)
        val entry = names[target] ?: return nativeName ?: code
        val viewing = interfaceCode(interfaceLanguage)
        val native = nativeName ?: entry.nativeName
        // Throws when the catalog has no name for the viewing language, so every catalog entry
        // must carry every interface language.
        val localized = checkNotNull(entry.localizedNames[viewing])
        // For example Japanese viewed in Japanese gives "日本語", while viewed in English it gives
        // "日本語 (Japanese)".
        return if (target == viewing.lowercase(Locale.ROOT) || native == localized) {
            native
        } else {
            "$native ($localized)"
        }
    }

    fun uiLanguageName(code: String, interfaceLanguage: String): String {
        val language = UiLanguages.orFallback(code)
        // Both Chinese variants share the language subtag "zh", so each is shown only by its
        // native name in a Chinese interface.
        if (language.language == UiLanguages.orFallback(interfaceLanguage).language) return language.nativeName
        return name(language.appLocaleTag, interfaceLanguage, language.nativeName)
    }
}
