/*
 * Builds the URL of the privacy or terms page and appends a language suffix only for languages
 * that have a localized version.
 */
package com.bravavio.aiows.android.common.utils

object LegalPageUrl {
    private val localizedDocuments = setOf("zh", "ja", "de", "fr", "ko")

    fun resolve(baseUrl: String, document: String, languageTag: String?): String {
        require(document == "privacy" || document == "terms")
        // For example, "zh_CN" becomes "zh", which gives "base/legal/privacy-zh", while "en-US"
        // adds no suffix.
        val language = languageTag
            ?.replace('_', '-')
            ?.substringBefore('-')
            ?.lowercase()
        val suffix = language
            ?.takeIf { it in localizedDocuments }
            ?.let { "-$it" }
            .orEmpty()
        return "${baseUrl.trimEnd('/')}/legal/$document$suffix"
    }
}
