package com.bravavio.aiows.android.trans.translation

import com.google.gson.annotations.SerializedName

/**
 * Translation state for the current source.
 *
 * @property enabled Whether translation is enabled.
 * @property languages Known translated languages.
 * @property sourceVersion Identifier for the source version.
 * @property sourceLanguages Source languages available for translation.
 * @property job Current job state.
 */
data class TranslationSnapshot(
    val enabled: Boolean = false,
    val languages: List<TranslationLanguage> = emptyList(),
    @SerializedName("source_version")
    val sourceVersion: String? = null,
    @SerializedName("source_languages")
    val sourceLanguages: List<String> = emptyList(),
    val job: TranslationJob? = null,
    @SerializedName("metadata_only")
    val metadataOnly: Boolean = false,
    @SerializedName("anchors_version")
    val anchorsVersion: String? = null,
)
