package com.bravavio.aiows.android.trans.view.detail

/**
 * Sanitizes a user-typed file name: a blank name becomes "recording",
 * path separators and control characters become '_', and the result is
 * capped at 80 characters.
 */
internal fun sanitizeExportFileName(name: String?): String {
    // Blank or whitespace-only input falls back to "recording" before replacement, so the result
    // is never empty.
    val trimmed = name?.trim().orEmpty().ifEmpty { "recording" }
    return trimmed
        .replace(Regex("[\\\\/:*?\"<>|\\r\\n\\t]"), "_")
        .take(80)
}

/**
 * Appends the extension once. "memo.MP3" with ".mp3" gives "memo.mp3", not "memo.MP3.mp3". The
 * extension itself is not sanitized.
 */
internal fun buildExportFileName(name: String?, extension: String): String {
    // Callers may pass "mp3" or ".mp3"; both give the same suffix.
    val cleanExtension = extension.trimStart('.')
    val base = sanitizeExportFileName(name)
    val extensionSuffix = ".$cleanExtension"
    val baseWithoutExtension =
        if (base.endsWith(extensionSuffix, ignoreCase = true)) {
            // A name that is only the extension, such as ".mp3", would leave an empty base, so it
            // falls back to "recording".
            base.dropLast(extensionSuffix.length).ifBlank { "recording" }
        } else {
            base
        }
    return "$baseWithoutExtension.$cleanExtension"
}
