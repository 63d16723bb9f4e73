/*
 * Finds whole-word matches of a query across segment bodies, previews them, replaces a chosen
 * subset and keeps one undo step. preview snapshots the bodies and hits; apply accepts that
 * preview only while the current bodies equal the snapshot, then stores before and after lists;
 * undo restores the before list only while the bodies equal the after list. Each apply or undo
 * drops the earlier undo state.
 */
package com.bravavio.aiows.android.trans.edit

import com.bravavio.aiows.android.common.utils.TextFindIndex

class TranscriptReplacement {
    private var undoBefore: List<String>? = null
    private var undoAfter: List<String>? = null
    var replacedCount: Int? = null
        private set
    val canUndo: Boolean get() = undoBefore != null

    fun preview(bodies: List<String>, query: String, replacement: String): TranscriptReplacementPreview? {
        val source = query.trim()
        // Returns null for a blank query, a blank replacement, or a replacement equal to the
        // trimmed query; the replacement itself is not trimmed.
        if (source.isEmpty() || replacement.isBlank() || source == replacement) return null
        return hits(bodies, source).takeIf(List<TranscriptReplacementHit>::isNotEmpty)?.let {
            TranscriptReplacementPreview(bodies.toList(), source, replacement, it)
        }
    }

    fun apply(
        current: List<String>,
        preview: TranscriptReplacementPreview,
        selected: Set<Int>
    ): List<String>? {
        clearUndo()
        // A stale preview, empty selection or out-of-range index returns null with undo already
        // cleared.
        if (current != preview.bodies || selected.isEmpty() ||
            selected.any { it !in preview.hits.indices }
        ) return null
        val replaced = current.toMutableList()
        preview.hits.withIndex().filter { it.index in selected }.map { it.value }
            .groupBy { it.segment }
            .forEach { (segment, items) ->
                // Replace from the end so earlier offsets in the segment stay valid.
                replaced[segment] = items.sortedByDescending(TranscriptReplacementHit::start)
                    .fold(replaced[segment]) { text, item ->
                        text.replaceRange(item.start, item.end, preview.replacement).toString()
                    }
            }
        undoBefore = current.toList()
        undoAfter = replaced.toList()
        // Counts selected hits, not segments: two hits in one segment give 2.
        replacedCount = selected.size
        return replaced
    }

    fun undo(current: List<String>): List<String>? = (undoBefore?.takeIf { current == undoAfter })
        .also { clearUndo() }

    fun clearUndo() {
        undoBefore = null
        undoAfter = null
        replacedCount = null
    }

    companion object {
        fun hits(bodies: List<String>, query: String): List<TranscriptReplacementHit> {
            val source = query.trim()
            if (source.isEmpty()) return emptyList()
            // Drop matches that start or end inside a larger word.
            return TextFindIndex.search(bodies, source).filterNot {
                val body = bodies[it.itemIndex]
                // Example: a hit for "cat" starting at 3 in "concat" is dropped because 'n' before
                // it is a Latin letter, while in "a cat." it stays.
                wordPart(source.first()) && it.start > 0 && wordPart(body[it.start - 1]) ||
                    wordPart(source.last()) && it.end < body.length && wordPart(body[it.end])
            }.map { TranscriptReplacementHit(it.itemIndex, it.start, it.end) }
        }

        /**
         * Treats underscore, digits, Latin-script letters and combining marks as word characters,
         * so neighbouring non-Latin letters do not block a match.
         */
        private fun wordPart(value: Char): Boolean =
            value == '_' || value.isDigit() ||
                Character.UnicodeScript.of(value.code) == Character.UnicodeScript.LATIN ||
                value.category in setOf(CharCategory.NON_SPACING_MARK, CharCategory.COMBINING_SPACING_MARK)
    }
}
