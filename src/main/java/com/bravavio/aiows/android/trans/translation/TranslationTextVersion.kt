/*
 * Turns a text into a version string by stripping edge whitespace and passing the rest to
 * TelemetryHash.sha256Hex, so texts that differ only in surrounding whitespace get the same
 * version.
 */
package com.bravavio.aiows.android.trans.translation

import com.bravavio.aiows.android.common.telemetry.TelemetryHash

// Hashes the text with leading and trailing whitespace removed.
object TranslationTextVersion {
    fun of(text: String): String =
        TelemetryHash.sha256Hex(text.edgeTrimmed())

    /**
     * Moves start forward to the first content character, then moves end back to the last one. For
     * "  ab \n" this gives start 2 and end 3, so "ab". An empty or all-whitespace string ends with
     * start past end and yields "".
     */
    private fun String.edgeTrimmed(): String {
        var start = 0
        var end = length - 1
        var foundContent = false
        while (start <= end) {
            val candidate = if (foundContent) end else start
            val edgeWhitespace = edgeWhitespace(this[candidate])
            if (!foundContent) {
                if (edgeWhitespace) {
                    start += 1
                } else {
                    foundContent = true
                }
            } else {
                if (edgeWhitespace) {
                    end -= 1
                } else {
                    break
                }
            }
        }
        return substring(start, end + 1)
    }

    /**
     * Covers tab through carriage return, space, U+0085, U+00A0 and the listed Unicode spaces. Any
     * other character, such as U+200B, counts as content.
     */
    private fun edgeWhitespace(c: Char): Boolean =
        c in '\t'..'\r' || c == ' ' || c == '\u0085' || c == '\u00a0' || c == '\u1680' ||
            c in '\u2000'..'\u200a' || c == '\u2028' || c == '\u2029' || c == '\u202f' || c == '\u205f' ||
            c == '\u3000'
}
