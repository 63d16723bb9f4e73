/*
 * Turns a file name into a readable label by stripping directories, finding a compact or separated
 * timestamp at the start, validating it strictly and rewriting it. Any mismatch returns the bare
 * name unchanged.
 */
package com.bravavio.aiows.android.box.filesync

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/**
 * Formats file names that start with a timestamp as "yyyy-MM-dd HH:mm:ss" for display.
 */
object ImportTaskFileDisplayName {
    private val compact = Regex("^(\\d{14})(.*)$")
    private val separated = Regex("^(\\d{4}-\\d{2}-\\d{2})[ T_](\\d{2})[-:](\\d{2})[-:](\\d{2})(.*)$")
    private val parser = DateTimeFormatter.ofPattern("uuuuMMddHHmmss").withResolverStyle(ResolverStyle.STRICT)

    fun display(raw: String): String {
        // Trims the input, then cuts at both '/' and '\\', so "dir/x.wav" becomes "x.wav".
        val name = raw.trim().substringAfterLast('/').substringAfterLast('\\')
        val match = compact.matchEntire(name)
        // Both forms reduce to a 14-digit string paired with the remaining suffix. The separated
        // form drops its hyphens and joins the three time groups.
        val stamp = when {
            match != null -> match.groupValues[1] to match.groupValues[2]
            else -> separated.matchEntire(name)?.let { it.groupValues[1].replace("-", "") + it.groupValues[2] + it.groupValues[3] + it.groupValues[4] to it.groupValues[5] }
                ?: return name
        }
        // The suffix must be empty or begin with '_' or '.'. Letters or digits running directly
        // after the stamp leave the name untouched.
        if (stamp.second.isNotEmpty() && !stamp.second.startsWith("_") && !stamp.second.startsWith(".")) return name
        if (stamp.first.take(4) == "0000") return name
        // STRICT resolution with uuuu rejects impossible values such as month 13. The parse
        // exception is caught and treated as invalid.
        val valid = runCatching { LocalDateTime.parse(stamp.first, parser) }.isSuccess
        if (!valid) return name
        // The suffix, including any extension, is appended unchanged after the reformatted stamp.
        return stamp.first.let { "${it.substring(0, 4)}-${it.substring(4, 6)}-${it.substring(6, 8)} ${it.substring(8, 10)}:${it.substring(10, 12)}:${it.substring(12, 14)}" } + stamp.second
    }
}
