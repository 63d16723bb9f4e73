package com.bravavio.aiows.android.common.utils

/**
 * Streaming-safe filter that removes any `<tool_use>…</tool_use>` blocks from streamed text.
 *
 * Live deltas can split the opening marker or a complete block across arbitrary boundaries.
 * Before emitting the cleaned payload we therefore hold back any prefix that could still become
 * a `<tool_use>` opener. Once a full close marker arrives, we can emit a whole stripped frame.
 */
class ToolUseStripper {

    private val pending = StringBuilder()

    fun strip(delta: String): String {
        if (delta.isEmpty()) return ""
        pending.append(delta)

        val combined = pending.toString()
        // Only the last opener can still be unterminated, and any earlier openers are either
        // closed or swallowed by it.
        val lastOpenIndex = combined.lastIndexOf(OPEN_MARKER)
        if (lastOpenIndex >= 0) {
            val hasUnclosedOpen = combined.indexOf(CLOSE_MARKER, lastOpenIndex + OPEN_MARKER.length) == -1
            if (hasUnclosedOpen) {
                // Complete blocks before the dangling opener are stripped and emitted. The opener
                // and everything after it are held back.
                val stripped = combined.replace(CLOSED_PATTERN, "")
                val openAt = stripped.indexOf(OPEN_MARKER)
                val emitImmediately = stripped.substring(0, openAt)
                pending.clear()
                pending.append(stripped.substring(openAt))
                return emitImmediately
            }
            pending.clear()
            // Every block in the buffer is closed, so it is fully stripped; only a trailing partial
            // opener is held back.
            val strippedAll = CLOSED_PATTERN.replace(combined, "")
            val hold = matchPartialOpenSuffix(strippedAll)
            pending.append(strippedAll.substring(strippedAll.length - hold))
            return strippedAll.substring(0, strippedAll.length - hold)
        }

        // With no opener present, a tail such as "<to" is held back. For example, "ab<to" emits
        // "ab" and keeps "<to".
        val safePrefixLen = matchPartialOpenSuffix(combined)
        if (safePrefixLen > 0) {
            val emitable = combined.substring(0, combined.length - safePrefixLen)
            val retained = combined.substring(combined.length - safePrefixLen)
            pending.clear()
            pending.append(retained)
            return emitable
        }

        pending.clear()
        return combined
    }

    /**
     * Returns the length of the longest suffix of [buf] that matches a proper prefix of
     * [OPEN_MARKER]. Caller must hold this suffix back until more data disambiguates.
     */
    private fun matchPartialOpenSuffix(buf: String): Int {
        // The cap is length - 1 because a full marker would already have been found by
        // lastIndexOf.
        val maxLen = minOf(buf.length, OPEN_MARKER.length - 1)
        for (len in maxLen downTo 1) {
            val tail = buf.substring(buf.length - len)
            if (OPEN_MARKER.regionMatches(0, tail, 0, len)) return len
        }
        return 0
    }

    fun flush(): String {
        if (pending.isEmpty()) return ""
        val combined = pending.toString()
        pending.clear()
        val stripped = CLOSED_PATTERN.replace(combined, "")
        val openAt = stripped.indexOf(OPEN_MARKER)
        return if (openAt >= 0) {
            // An unterminated block at end of stream is dropped entirely.
            stripped.substring(0, openAt)
        } else {
            // A dangling partial opener at end of stream is dropped too.
            val hold = matchPartialOpenSuffix(stripped)
            if (hold > 0) stripped.substring(0, stripped.length - hold) else stripped
        }
    }

    fun reset() {
        pending.clear()
    }

    companion object {
        private const val OPEN_MARKER = "<tool_use>"
        private const val CLOSE_MARKER = "</tool_use>"
        private val CLOSED_PATTERN = Regex("$OPEN_MARKER[\\s\\S]*?$CLOSE_MARKER")

        fun stripAll(text: String?): String {
            if (text.isNullOrEmpty()) return ""
            val cleaned = CLOSED_PATTERN.replace(text, "")
            val openAt = cleaned.indexOf(OPEN_MARKER)
            // Text from an unclosed opener onward is cut, and trailing whitespace is trimmed.
            return if (openAt >= 0) cleaned.substring(0, openAt).trimEnd() else cleaned
        }
    }
}
