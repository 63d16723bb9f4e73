package com.bravavio.aiows.android.common.utils

/**
 * Incremental stripper for inline citation tokens like `[cite: c_4ls7q3, c_2]`.
 *
 * Citations can arrive mid-response, so a single `[cite:` marker can land split across
 * two consecutive chunks. The buffer holds any unfinished prefix and emits the rest verbatim.
 *
 * On `flush()` complete cites are stripped and a dangling `[cite:` (or a partial prefix of it)
 * is dropped together with everything after it.
 */
class CiteStripper {

    private val pending = StringBuilder()

    /**
     * Feed an incremental chunk; returns the cite-stripped portion that is safe to emit
     * right now. A trailing `[cite:` (without `]`) stays in the buffer until either:
     *  - the marker closes (regex match → strip and return),
     *  - the held text exceeds [MAX_PENDING_LEN] (the held text is dropped),
     *  - `flush()` is called at stream end.
     */
    fun strip(delta: String): String {
        if (delta.isEmpty()) return ""
        pending.append(delta)
        val buf = pending.toString()

        // Only the last `[cite:` matters. Earlier complete markers are stripped with the rest of
        // the buffer, and an earlier unclosed one is treated as the start of the held text.
        val openIdx = buf.lastIndexOf(OPEN_MARKER)
        if (openIdx >= 0) {
            // The search for `]` starts at the last marker, so a `]` that closes an earlier cite
            // does not count as closing this one.
            val closeIdx = buf.indexOf(']', openIdx)
            if (closeIdx != -1) {
                // Full `[cite:...]` present (possibly several back-to-back) — strip them all.
                pending.clear()
                // Only text matching CITE_PATTERN is removed. A closed `[cite:` whose body does
                // not match, such as `[cite: x]`, is emitted unchanged.
                val stripped = CITE_PATTERN.replace(buf, "")
                val keep = matchPartialOpenSuffix(stripped)
                pending.append(stripped.substring(stripped.length - keep))
                return stripped.substring(0, stripped.length - keep)
            }
            // Unfinished at end of buffer. Decide whether holding on is worth it.
            val heldLength = buf.length - openIdx
            val head = buf.substring(0, openIdx)
            val safe = CITE_PATTERN.replace(head, "")
            if (heldLength > MAX_PENDING_LEN) {
                // Too long to keep holding — give up matching and drop the held text.
                pending.clear()
                return safe
            }
            // The held text is everything from the last marker onward. The next chunk is appended
            // to it and checked again.
            pending.clear()
            pending.append(buf.substring(openIdx))
            return safe
        }

        // No `[cite:` in view; only hold a trailing partial prefix of `[cite:`.
        val keep = matchPartialOpenSuffix(buf)
        if (keep > 0) {
            val out = buf.substring(0, buf.length - keep)
            val hold = buf.substring(buf.length - keep)
            pending.clear()
            pending.append(hold)
            return out
        }

        pending.clear()
        return buf
    }

    /** Length of the longest suffix of [buf] that is a proper prefix of `[cite:`, or 0. */
    private fun matchPartialOpenSuffix(buf: String): Int {
        // The suffix is capped at 5 characters, which is one short of the marker. A full marker is
        // handled by the lastIndexOf branch instead.
        val max = minOf(buf.length, OPEN_MARKER.length - 1)
        for (k in max downTo 1) {
            if (buf.regionMatches(buf.length - k, OPEN_MARKER, 0, k)) return k
        }
        return 0
    }

    /** Emit any held buffer at stream close. Strip any complete cites first; if a dangling
     * `[cite:` (no matching `]`) survives, drop everything from it onward. */
    fun flush(): String {
        if (pending.isNotEmpty()) {
            val buf = pending.toString()
            pending.clear()
            val stripped = CITE_PATTERN.replace(buf, "")
            // Complete cites are removed first, so any marker still present has no valid close.
            // That marker and everything after it are dropped.
            val openIdx = stripped.lastIndexOf(OPEN_MARKER)
            if (openIdx >= 0) return stripped.substring(0, openIdx)
            // Drop a trailing partial-open marker if any survived.
            val keep = matchPartialOpenSuffix(stripped)
            if (keep > 0) return stripped.substring(0, stripped.length - keep)
            return stripped
        }
        return ""
    }

    /** Reset state, discarding any held text. */
    fun reset() {
        pending.clear()
    }

    companion object {
        private const val OPEN_MARKER = "[cite:"

        // Maximum length of held `[cite:` text; beyond this the held text is dropped.
        private const val MAX_PENDING_LEN = 256

        // Multi-id cite: `[cite: c_a, c_b]` or `[cite: c_a, cite: c_b]` — an id list separated by ",".
        // The separator pattern accepts an optional `cite:` token between items.
        private val CITE_PATTERN = Regex(
            """\[cite:\s*c_[A-Za-z0-9_-]+(?:\s*,\s*(?:cite:\s*)?c_[A-Za-z0-9_-]+)*\s*\]"""
        )

        /** One-shot strip of `[cite: ...]` markers (single or comma-separated). */
        fun stripAll(text: String?): String {
            // Null and empty input both give "".
            if (text.isNullOrEmpty()) return ""
            return CITE_PATTERN.replace(text, "")
        }
    }
}
