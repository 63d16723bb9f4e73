/*
 * Checks whether a returned AI note generation belongs to this pending request and builds the
 * request body for it.
 */
package com.bravavio.aiows.android.ainote

data class AiNotePendingGeneration(
    val clientRequestId: String,
    val outputLanguage: String? = null,
    val generationId: String? = null,
) {
    /**
     * Matches only a generation valid for the card with the same client request id and, when a
     * language was asked for, that language.
     */
    fun accepts(generation: AiNoteGeneration, cardId: String): Boolean =
        generation.valid(cardId) &&
            generation.clientRequestId == clientRequestId &&
            (outputLanguage == null || outputLanguage == generation.outputLanguage)

    fun body(): Map<String, String> = buildMap {
        put("client_request_id", clientRequestId)
        // If both are set, only generation_id is sent; with neither, the body holds just
        // client_request_id.
        when {
            generationId != null -> put("generation_id", generationId)
            outputLanguage != null -> put("output_language", outputLanguage)
        }
    }
}
