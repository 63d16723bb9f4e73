/*
 * Quarantines raw unless it is already stored: returns null if identical, otherwise whether the
 * write succeeded; a failed read counts as absent.
 */
package com.bravavio.aiows.android.common.utils

internal fun keepUnreadableOnce(
    raw: String,
    readQuarantine: () -> String?,
    writeQuarantine: (String) -> Unit
): Boolean? =
    if (runCatching(readQuarantine).getOrNull() == raw) {
        null
    } else {
        runCatching { writeQuarantine(raw) }.isSuccess
    }
