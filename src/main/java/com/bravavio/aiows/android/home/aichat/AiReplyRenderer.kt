/*
 * Turns markdown assistant text containing cite tokens into display text with numbered chips.
 * render converts the markdown with Markwon and finds the bracket groups in the converted text. It
 * numbers distinct ids by first appearance across the whole reply, then replaces each bracket with
 * one placeholder character per id and attaches a chip span and a click span to each.
 * renderPlainText performs the same replacement without spans. extractPlainTextForCopy removes the
 * tokens from the raw text without markdown conversion.
 */
package com.bravavio.aiows.android.home.aichat

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.DisplayMetrics
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.Citation
import io.noties.markwon.Markwon

/**
 * AI reply presentation — markdown plus compact numbered citation chips. The reply
 * text carries `[cite: c_..]` tokens; here they become index chips covered by a
 * tap handler that reports the matching citation.
 */
object AiReplyRenderer {

    /**
     * Matches forms such as "[cite: c_a]", "[cite: c_a, c_b]" and "[cite: c_a, cite: c_b]". Ids
     * consist of letters, digits, underscores and hyphens.
     */
    private val CITE_BRACKET_REGEX =
        Regex("""\[cite:\s*c_[A-Za-z0-9_-]+(?:\s*,\s*(?:cite:\s*)?c_[A-Za-z0-9_-]+)*\s*\]""")
    /**
     * Pulls each individual id out of a matched bracket.
     */
    private val CITE_ID_REGEX = Regex("""c_[A-Za-z0-9_-]+""")

    private const val CHIP_DIAMETER_DP = 18f
    private const val CHIP_TEXT_SIZE_SP = 11f
    private const val CHIP_SIDE_PADDING_DP = 2f

    /** Renders a finished reply into a span carrying tappable citation chips. */
    fun render(
        text: String,
        citations: List<Citation>,
        markwon: Markwon,
        context: Context,
        onCitationClick: (Citation?) -> Unit
    ): CharSequence {
        if (text.isEmpty()) return ""
        val sb = SpannableStringBuilder(markwon.toMarkdown(text))
        // Matching runs on the markdown-converted text, so only tokens that survive the conversion
        // are found.
        val bracketMatches = CITE_BRACKET_REGEX.findAll(sb).toList()
        if (bracketMatches.isEmpty()) return sb

        // Number each distinct citation id in order of first appearance.
        val ids = LinkedHashMap<String, Int>()
        for (bracket in bracketMatches) {
            for (entry in CITE_ID_REGEX.findAll(bracket.value)) {
                val id = entry.value
                if (ids[id] == null) ids[id] = ids.size + 1
            }
        }

        // Citations with a null or blank cardId are dropped. If two share a cardId, associateBy
        // keeps the later one.
        val citationsById = citations
            .filter { !it.cardId.isNullOrBlank() }
            .associateBy { it.cardId!! }

        val dm: DisplayMetrics = context.resources.displayMetrics
        fun dp(v: Float): Float = v * dm.density
        fun sp(v: Float): Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, v, dm
        )

        val chipSize = dp(CHIP_DIAMETER_DP)
        val textSize = sp(CHIP_TEXT_SIZE_SP)
        val chipSidePad = dp(CHIP_SIDE_PADDING_DP)
        val chipBg = ContextCompat.getColor(context, R.color.fig_citation_chip_bg)
        val chipText = ContextCompat.getColor(context, R.color.color_text_title)

        // Replacing from the end backwards keeps the ranges of earlier matches valid while later
        // brackets shrink.
        for (bracket in bracketMatches.asReversed()) {
            val inner = bracket.value
            val ordered = CITE_ID_REGEX.findAll(inner).map { it.value }.toList()
            if (ordered.isEmpty()) continue
            // One object-replacement character per id, so each chip gets its own span. Example:
            // "[cite: c_a, c_b]" (16 chars) becomes 2 chars.
            val placeholder = "\uFFFC".repeat(ordered.size)
            val start = bracket.range.first
            val end = bracket.range.last + 1
            sb.replace(start, end, placeholder)

            for ((offset, id) in ordered.withIndex()) {
                val index = ids[id] ?: continue
                // May be null when no citation carries this id; the chip is still drawn, and a tap
                // reports null.
                val citation = citationsById[id]
                // Offset within this bracket's placeholder run.
                val ph = start + offset
                sb.setSpan(
                    CitationSpan(
                        index.toString(),
                        chipSize,
                        chipBg,
                        chipText,
                        textSize,
                        chipSidePad,
                    ),
                    ph,
                    ph + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sb.setSpan(
                    CitationClickableSpan { onCitationClick(citation) },
                    ph,
                    ph + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        return sb
    }

    /** Markdown-decoded plain text with each bracket shown as placeholders (no click handlers). */
    fun renderPlainText(text: String, markwon: Markwon): String {
        if (text.isEmpty()) return ""
        val sb = StringBuilder(markwon.toMarkdown(text))
        val bracketMatches = CITE_BRACKET_REGEX.findAll(sb).toList()
        if (bracketMatches.isEmpty()) return sb.toString()
        for (bracket in bracketMatches.asReversed()) {
            val inner = bracket.value
            // Same counting as in render, so the plain text lines up character for character with
            // the spanned version.
            val idCount = CITE_ID_REGEX.findAll(inner).count()
            if (idCount == 0) continue
            val placeholder = "\uFFFC".repeat(idCount)
            val start = bracket.range.first
            val end = bracket.range.last + 1
            sb.replace(start, end, placeholder)
        }
        return sb.toString()
    }

    /** Raw assistant text for clipboard — strips `[cite:..]` tokens and trims. */
    fun extractPlainTextForCopy(text: String): String {
        if (text.isEmpty()) return ""
        // Works on the raw text without markdown conversion; trim removes only whitespace left at
        // the ends.
        return text.replace(CITE_BRACKET_REGEX, "").trim()
    }
}
