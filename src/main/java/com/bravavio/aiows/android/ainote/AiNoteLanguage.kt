/*
 * Holds the AI note language setting, checks it, and picks the output language for notes from its
 * mode.
 */
package com.bravavio.aiows.android.ainote

import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.localization.UiLanguages
import java.util.Locale

data class AiNoteLanguage(
  val mode: String = "app", val language: String? = null,
  @SerializedName("app_language") val appLanguage: String = "en", val revision: Long = 0,
  @SerializedName("output_language") val outputLanguage: String? = null,
) {
  /**
   * Fixed mode needs a server language, while app and transcript modes must leave language null.
   */
  fun valid() = mode in setOf("app", "transcript", "fixed") &&
    (if (mode == "fixed") language in languages else language == null) &&
    appLanguage in languages && revision >= 0

  fun readsOriginal(outputLanguage: String? = null) =
    mode == "transcript" && outputLanguage == null
  fun key() = "$mode:${language.orEmpty()}:$revision"

  /**
   * Fixed mode uses its language if it is a server language, and transcript mode outside daily
   * uses source if it is a two-letter ISO code; any other case, or a failed check, falls back to
   * ui.
   */
  fun target(ui: String, source: String? = null, daily: Boolean = false) =
    if (mode == "fixed") language?.takeIf { it in languages } ?: ui else if (mode == "transcript" && !daily) source?.takeIf { isOutputLanguage(it) } ?: ui else ui

  companion object {
    val languages = UiLanguages.serverLanguages
    private val resolvedLanguages = Locale.getISOLanguages()
      .filter { it.length == 2 }.toSet()

    /**
     * Checks against Java's two-letter ISO codes, a wider set than the server language list.
     */
    fun isOutputLanguage(value: String?) =
      value != null && value.length == 2 && value in resolvedLanguages
  }
}
