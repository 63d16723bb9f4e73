/*
 * Holds a language code with its display name, both defaulting to empty.
 */
package com.bravavio.aiows.android.trans.translation

data class TranslationLanguage(val code: String = "", val name: String = "")
