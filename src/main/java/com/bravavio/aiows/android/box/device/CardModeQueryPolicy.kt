/*
 * Permits the card mode query only for trimmed firmware strings shaped like 1.2.3 or v1.2.3, and
 * rejects version 2.0.1.
 */
package com.bravavio.aiows.android.box.device

internal object CardModeQueryPolicy {
    fun allowsQuery(firmware: String?): Boolean {
        val normalized = firmware?.trim() ?: return false
        if (!Regex("[vV]?[0-9]+\\.[0-9]+\\.[0-9]+").matches(normalized)) return false
        val parts = normalized.removePrefix("v").removePrefix("V")
            .split('.')
            .map { it.toIntOrNull() ?: return false }
        return parts != listOf(2, 0, 1)
    }
}
