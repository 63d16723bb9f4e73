package com.bravavio.aiows.android.ainote

/**
 * A pending entry with no generationId uses its own language, otherwise the server policy's; the
 * generation's language applies only when the transcript preference is not followed.
 */
fun AiNotePendingGeneration.readingOverride(
    generation: AiNoteGeneration,
    followsTranscript: Boolean,
): String? =
    (if (generationId == null) outputLanguage else generation.policy?.outputLanguage)
        ?: if (followsTranscript) null else generation.outputLanguage
