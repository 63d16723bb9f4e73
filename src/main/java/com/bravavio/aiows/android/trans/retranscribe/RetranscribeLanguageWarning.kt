/*
 * Holds a proposed retranscribe language change; canApply allows it only while the scope and
 * current code are unchanged and the proposed code is still a choice.
 */
package com.bravavio.aiows.android.trans.retranscribe

import java.util.UUID

/** Confirmation request for changing the retranscribe language. */
data class RetranscribeLanguageWarning(
    val scopeId: String,
    val previousCode: String?,
    val proposedCode: String,
    val id: UUID = UUID.randomUUID()
) {
    fun canApply(currentScopeId: String, currentCode: String?, choices: List<String>): Boolean =
        scopeId == currentScopeId &&
            previousCode == currentCode &&
            proposedCode in choices

    companion object {
        fun needsConfirmation(selected: String?, detected: String?): Boolean {
            val chosen = explicitCode(selected) ?: return false
            val current = explicitCode(detected) ?: return false
            return chosen != current
        }

        /**
         * Trims and lowercases, so " EN" against "en" needs no confirmation; blank, auto or
         * unknown on either side also skips it.
         */
        private fun explicitCode(value: String?): String? =
            value?.trim()?.lowercase()?.takeIf { it.isNotEmpty() && it != "auto" && it != "unknown" }
    }
}
