/*
 * Holds one AI note generation record read from snake_case JSON, with checks that tie it to a card
 * and to its language policy.
 */
package com.bravavio.aiows.android.ainote

import com.google.gson.annotations.SerializedName

data class AiNoteGeneration(
  @SerializedName("generation_id") val generationId: String = "",
  @SerializedName("client_request_id") val clientRequestId: String = "",
  @SerializedName("card_id") val cardId: String = "",
  @SerializedName("source_version") val sourceVersion: String = "",
  @SerializedName("output_language") val outputLanguage: String = "",
  val status: String = "",
  val policy: AiNoteLanguage? = null,
) {
  /**
   * Needs non-blank ids and version, an exact card match, a two-letter ISO output language and a
   * known status, and the output language must match any policy output language.
   */
  fun valid(card: String) = generationId.isNotBlank() && clientRequestId.isNotBlank() &&
    cardId == card && sourceVersion.isNotBlank() && AiNoteLanguage.isOutputLanguage(outputLanguage) &&
    status in setOf("processing", "ready", "failed", "stale") &&
    (policy?.outputLanguage == null || policy.outputLanguage == outputLanguage)

  /**
   * Null unless the record is ready and valid, and its policy names this same language, which must
   * also be a server language.
   */
  fun explicitReadyLanguage(card: String) = outputLanguage
    .takeIf { status == "ready" && valid(card) && policy?.outputLanguage == outputLanguage &&
      outputLanguage in AiNoteLanguage.languages }
}
