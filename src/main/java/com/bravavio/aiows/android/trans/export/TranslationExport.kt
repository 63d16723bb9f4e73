/*
 * Builds a translated copy of export content from a TranslationJob. It checks that the job is
 * ready, valid, for the requested language and scoped to cover the kind. It also checks that the
 * relevant nodes match the count of non-blank source texts. Then it swaps each text for its
 * translation, or for original, blank line and translation when bilingual.
 */
package com.bravavio.aiows.android.trans.export

import com.bravavio.aiows.android.trans.translation.TranslationJob

internal object TranslationExport {
    fun resolve(
        source: ExportContent,
        kind: ExportContentKind,
        job: TranslationJob,
        target: String,
        bilingual: Boolean
    ): ExportContent {
        require(kind != ExportContentKind.ANALYSIS) { "Analysis translation export is not supported" }
        require(job.status == "ready" && job.valid() && job.targetLanguage == target)
        require(job.scope == "all" || job.scope == if (
            kind == ExportContentKind.SUMMARY
        ) "summary" else "transcript")
        val prepared = job.nodes.filter { node ->
            if (kind == ExportContentKind.SUMMARY) node.module in setOf(
                "summary",
                "tasks"
            ) else node.module == "transcript"
        }
        // Each non-blank source text must have exactly one translated node.
        val expected = if (kind == ExportContentKind.SUMMARY) {
            (if (source.summary.isNullOrBlank()) 0 else 1) +
                source.actionItems.count { it.title.isNotBlank() }
        } else source.transcript.count { it.text.isNotBlank() }
        // For example, a non-blank summary plus three action items, one with a blank title,
        // expects three summary or tasks nodes; any other count throws.
        require(prepared.size == expected) { "Translation scope changed" }

        fun text(
            module: String,
            original: String,
            index: Int? = null,
            startMs: Long? = null
        ): String {
            // Blank texts pass through untranslated, matching the count above, which skips them.
            if (original.isBlank()) return original
            val translated = job.translation(module, original, index, startMs)
                ?: throw IllegalArgumentException("Translation source changed")
            // With bilingual on, "Hi" translated as "Salut" becomes "Hi\n\nSalut".
            return if (bilingual) "$original\n\n$translated" else translated
        }

        return when (kind) {
            ExportContentKind.SUMMARY -> source.copy(
                summary = source.summary?.let {
                    // The summary is looked up without an index; tasks pass their position in the
                    // full list, blank ones included, and transcript segments pass startMs.
                    text("summary", it)
                },
                actionItems = source.actionItems.mapIndexed { itemIndex, item ->
                    item.copy(title = text("tasks", item.title, itemIndex))
                }
            )
            ExportContentKind.TRANSCRIPT -> source.copy(
                transcript = source.transcript.map { segment ->
                    segment.copy(
                        text = text(
                            "transcript",
                            segment.text,
                            startMs = segment.startMs
                        )
                    )
                }
            )
            // Unreachable after the first require, but the when must stay exhaustive.
            ExportContentKind.ANALYSIS ->
                error("Analysis translation export is not supported")
        }
    }
}
