package com.bravavio.aiows.android.home.cache

import java.text.BreakIterator

/**
 * Derives a conversation title from its first user message.
 * Collapses whitespace runs to single spaces (so multi-line input reads as one line) and, when the text exceeds
 * [MAX_LENGTH] grapheme clusters, keeps a prefix of at most that many clusters and appends a single `…` (U+2026).
 */
object ConversationTitle {
    /** Maximum length of an auto-derived title, in grapheme clusters. */
    const val MAX_LENGTH = 24

    /**
     * `null` when the message collapses to empty whitespace; otherwise the collapsed text, truncated to
     * [MAX_LENGTH] grapheme clusters with a single trailing `…`.
     */
    fun fromFirstMessage(raw: String?): String? {
        // A null or all-whitespace message collapses to an empty string; "a\n\n b" becomes "a b".
        val collapsed = raw?.replace(WHITESPACE_RUN, " ")?.trim().orEmpty()
        if (collapsed.isEmpty()) return null
        return truncateByGrapheme(collapsed, MAX_LENGTH)
    }

    private fun truncateByGrapheme(text: String, maxGraphemes: Int): String {
        val breaks = BreakIterator.getCharacterInstance().apply { setText(text) }
        breaks.first()
        // Collect at most maxGraphemes + 1 boundaries; stopping early keeps long messages at O(maxGraphemes).
        val boundaries = ArrayList<Int>(maxGraphemes + 1)
        var b = breaks.next()
        // Stops after maxGraphemes + 1 boundaries; reaching that count shows the text is longer
        // than the limit.
        while (b != BreakIterator.DONE && boundaries.size <= maxGraphemes) {
            boundaries.add(b)
            b = breaks.next()
        }
        // Text of at most maxGraphemes clusters is returned as is, with no ellipsis.
        if (boundaries.size <= maxGraphemes) return text

        // Step the cut back while it would split a ZWJ sequence or detach a modifier.
        var cutIndex = maxGraphemes - 1
        // Index maxGraphemes - 1 is the end of the 24th cluster; stepping back drops whole
        // clusters, and index 0 is kept even if unsafe, so at least one cluster remains.
        while (cutIndex > 0 && isUnsafeCut(text, boundaries[cutIndex])) cutIndex--
        return text.substring(0, boundaries[cutIndex]) + ELLIPSIS
    }

    /**
     * `true` when [cut] (a BreakIterator boundary, always a UTF-16 index) is unsafe: the char before or at
     * [cut] is a ZWJ, or the code point at [cut] is a skin-tone modifier or variation selector.
     */
    private fun isUnsafeCut(text: String, cut: Int): Boolean {
        // A ZWJ just before the cut means the joined sequence would be split.
        if (cut > 0 && text[cut - 1] == ZWJ) return true
        // A cut at the end of the text has no following code point to check.
        if (cut >= text.length) return false
        if (text[cut] == ZWJ) return true
        // codePointAt reads a surrogate pair as one value, which the skin-tone range needs because
        // it lies above U+FFFF.
        val cp = text.codePointAt(cut)
        return cp in SKIN_TONE_RANGE || cp == VARIATION_SELECTOR_15 || cp == VARIATION_SELECTOR_16
    }

    private const val ELLIPSIS = "…"
    private val WHITESPACE_RUN = Regex("\\s+")
    private const val ZWJ = '\u200D'
    private const val VARIATION_SELECTOR_15 = 0xFE0E // text-presentation selector
    private const val VARIATION_SELECTOR_16 = 0xFE0F // emoji-presentation selector
    private val SKIN_TONE_RANGE = 0x1F3FB..0x1F3FF // Fitzpatrick modifiers
}
