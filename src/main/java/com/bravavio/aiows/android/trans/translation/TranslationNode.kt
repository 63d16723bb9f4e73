/*
 * Holds one translated unit for Gson, with snake_case keys mapped by SerializedName and every
 * field defaulted, so status starts as pending.
 */
package com.bravavio.aiows.android.trans.translation

import com.google.gson.annotations.SerializedName

data class TranslationNode(
    val id: String = "",
    val module: String = "",
    @SerializedName("source_version") val sourceVersion: String = "",
    val translated: String? = null,
    val status: String = "pending",
    val anchor: TranslationAnchor? = null,
    @SerializedName("source_language") val sourceLanguage: String? = null,
    @SerializedName("error_code") val errorCode: String? = null
)
