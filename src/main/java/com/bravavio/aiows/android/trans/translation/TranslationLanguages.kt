/*
 * Supplies the language code lists for translation targets and scopes, along with helpers to
 * search and filter codes, resolve display names and format job progress. The search and supported
 * results keep the order of their input lists.
 */
package com.bravavio.aiows.android.trans.translation

import com.bravavio.aiows.android.common.localization.LanguageDisplayCatalog
import com.bravavio.aiows.android.common.localization.LanguageDisplayNames
import java.text.Normalizer
import java.util.Locale

object TranslationLanguages {
    val commonTargets: List<String> = listOf("zh", "en", "ko", "ru", "de", "fr", "es", "pt", "ja", "it")
    val targets: List<String> = LanguageDisplayCatalog.entries.map { it.code }
    val scopes: List<String> = listOf("all", "summary", "transcript")

    /**
     * Keeps each code whose catalog entry has a code variant or name containing the folded query.
     * Codes absent from the catalog are dropped.
     */
    fun search(codes: List<String>, query: String): List<String> {
        val needle = query.trim().fold()
        return codes.filter { code ->
            LanguageDisplayCatalog.entries.firstOrNull { it.code == code }?.let { entry ->
                listOf(
                    entry.code.replace('_', '-'),
                    entry.code,
                    entry.nativeName,
                    entry.englishName,
                    entry.chineseName,
                    entry.koreanName,
                    *entry.localizedNames.values.toTypedArray()
                )
            }?.any { it.fold().contains(needle) } == true
        }
    }

    /**
     * Decomposes to NFD, strips combining marks and lowercases with the root locale, so "Français"
     * becomes "francais" and matching ignores accents and case.
     */
    private fun String.fold(): String =
        Normalizer.normalize(this, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase(Locale.ROOT)

    /**
     * Keeps catalog order, listing only codes that some advertised language matches exactly.
     */
    fun supported(advertised: List<TranslationLanguage>): List<String> =
        targets.filter { advertised.any { item -> item.code == it } }

    fun name(code: String?, interfaceLanguage: String): String =
        code?.let { LanguageDisplayNames.name(it, interfaceLanguage) }.orEmpty()

    /**
     * Returns null without a job or a positive total; the completed count is clamped, so 12 of 10
     * shows "10/10".
     */
    fun progress(job: TranslationJob?): String? = job?.totalNodes?.takeIf { it > 0 }
        ?.let { total -> "${job.completedNodes.coerceIn(0, total)}/$total" }

}
