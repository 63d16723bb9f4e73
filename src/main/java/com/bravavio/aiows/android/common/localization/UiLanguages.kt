package com.bravavio.aiows.android.common.localization

import java.util.Locale

/**
 * Registry of every user-facing language and the tags each feature uses for it.
 */
object UiLanguages {

    data class Language(
        /** App identifier; Traditional Chinese is `zh-Hant`, distinct from `zh`. */
        val code: String,
        /** Android `values-<dir>` suffix; null means English default without a values directory. */
        val resourceQualifier: String?,
        /** Locale tag applied as the app locale. */
        val appLocaleTag: String,
        /** BCP-47 tag passed to speech recognition. */
        val speechTag: String,
        /** Language code passed to the captcha. */
        val captchaLanguage: String,
        /** Lower-case language code used by the server. */
        val serverLanguage: String,
        val nativeName: String,
    ) {
        /** Language subtag of [code]. */
        val language: String get() = code.substringBefore('-')

        /** Script subtag of [code], or the implicit script for it when it names none. */
        val script: String? get() = code.substringAfter('-', "").ifEmpty { implicitScript[code] }

        /** Resource qualifier, defaulting to the language subtag. */
        val resConfig: String get() = resourceQualifier ?: language
    }

    /** Script assumed for a language tag that names none. */
    private val implicitScript = mapOf("zh" to "Hans")

    /** Regions that imply a script for a language. */
    private val regionScripts = mapOf(
        "zh" to mapOf("TW" to "Hant", "HK" to "Hant", "MO" to "Hant"),
    )

    /**
     * Order matters: match returns the first same-language entry, and codes keeps this order.
     */
    val all: List<Language> = listOf(
        Language("zh", "zh", "zh-Hans", "zh-CN", "cn", "zh", "简体中文"),
        Language("zh-Hant", "zh-rTW", "zh-Hant", "zh-TW", "cn", "zh", "繁體中文"),
        Language("en", null, "en", "en-US", "en", "en", "English"),
        Language("ja", "ja", "ja", "ja-JP", "en", "ja", "日本語"),
        Language("de", "de", "de", "de-DE", "en", "de", "Deutsch"),
        Language("fr", "fr", "fr", "fr-FR", "en", "fr", "Français"),
        Language("ko", "ko", "ko", "ko-KR", "en", "ko", "한국어"),
        Language("es", "es", "es", "es-ES", "es", "es", "Español"),
    )

    /** Lower-case language codes used by the server. */
    val serverLanguages: List<String> = listOf("zh", "en", "ja", "de", "fr", "ko", "es")

    /**
     * Must be exactly one entry without a resource qualifier; first throws if none exists.
     */
    val fallback: Language = all.first { it.resourceQualifier == null }

    val codes: Set<String> = all.mapTo(LinkedHashSet()) { it.code }

    /** Picks the language matching the locale's explicit script, else its region's script, else the implicit one. */
    fun match(locale: Locale): Language? {
        val sameLanguage = all.filter { it.language == locale.language }
        // With zero or one candidate the script is irrelevant; only languages shipped in several
        // scripts need disambiguation.
        if (sameLanguage.size <= 1) return sameLanguage.firstOrNull()
        // Script precedence: explicit script, then region, then implicit default; "zh-HK" picks
        // zh-Hant, bare "zh" picks zh-Hans.
        val script = locale.script.takeIf(String::isNotEmpty)
            ?: regionScripts[locale.language]?.get(locale.country.uppercase(Locale.ROOT))
            ?: implicitScript[locale.language]
        // A script with no matching entry, such as "zh-Latn", returns null rather than a guess.
        return sameLanguage.firstOrNull { it.script.equals(script, ignoreCase = true) }
    }

    /**
     * Underscores become hyphens so Android-style tags like "zh_TW" parse as BCP-47.
     */
    fun of(tag: String): Language? = match(Locale.forLanguageTag(tag.replace('_', '-')))

    /** Returns the matching language, or [fallback] when none matches. */
    fun orFallback(tag: String): Language = of(tag) ?: fallback

}
