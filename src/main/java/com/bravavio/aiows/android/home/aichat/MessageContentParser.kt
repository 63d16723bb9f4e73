/*
 * Splits message text into plain text and [cite:c_...] markers. Each distinct card id is numbered
 * in the order it first appears, and the matching Citation is attached when one is given.
 * extractReferencedCardIds turns those segments into an ordered list of cited card ids with no
 * duplicates.
 */
package com.bravavio.aiows.android.home.aichat

import com.bravavio.aiows.android.common.network.bean.Citation

object MessageContentParser {

    sealed class Segment {
        data class Text(val text: String) : Segment()
        data class CitationRef(val index: Int, val citation: Citation?) : Segment()
    }

    // Match [cite:c_xxx] references
    private val CITE_REGEX = Regex("\\[cite:(c_[A-Za-z0-9_-]+)\\]")

    fun parseMessageContent(
        content: String,
        citations: List<Citation>
    ): List<Segment> {
        if (content.isEmpty()) return emptyList()

        // Citations without a card id cannot be looked up, and if two citations share an id the
        // last one wins.
        val citationMap: Map<String, Citation> =
            citations.filter { !it.cardId.isNullOrBlank() }.associateBy { it.cardId!! }

        // Assign sequential indices to referenced citations
        val indexMap = mutableMapOf<String, Int>()

        val segments = mutableListOf<Segment>()
        var lastEnd = 0

        CITE_REGEX.findAll(content).forEach { match ->
            // Add text before this match
            if (match.range.first > lastEnd) {
                segments.add(Segment.Text(content.substring(lastEnd, match.range.first)))
            }

            val cardId = match.groupValues[1]
            // Repeated ids reuse their number: "[cite:c_a] [cite:c_b] [cite:c_a]" gives indices 1,
            // 2, 1.
            val index = indexMap.getOrPut(cardId) { indexMap.size + 1 }
            segments.add(Segment.CitationRef(index, citationMap[cardId]))

            lastEnd = match.range.last + 1
        }

        // Add remaining text
        if (lastEnd < content.length) {
            segments.add(Segment.Text(content.substring(lastEnd)))
        }

        return segments
    }

    /**
     * Extract only the cardIds referenced in the content, in order of appearance
     */
    fun extractReferencedCardIds(segments: List<Segment>): List<String> {
        return segments
            .filterIsInstance<Segment.CitationRef>()
            .mapNotNull { it.citation?.cardId }
            .filter { it.isNotBlank() }
            .distinct()
    }
}
