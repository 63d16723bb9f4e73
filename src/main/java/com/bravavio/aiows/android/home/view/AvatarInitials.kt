package com.bravavio.aiows.android.home.view

/**
 * Single-letter avatar glyph with explicit fallbacks
 * (display name → email local part → phone tail → "?").
 */
object AvatarInitials {
    fun from(email: String?, phone: String?, displayName: String? = null): String {
        // Only the first letter or digit is used, so " -ann" gives "A"; a name with neither falls
        // back to email.
        displayName?.trim()?.firstOrNull { it.isLetterOrDigit() }?.let {
            return it.uppercase().take(1)
        }
        val e = email?.substringBefore('@').orEmpty().filter { it.isLetterOrDigit() }
        if (e.isNotEmpty()) return e.take(1).uppercase().take(1)
        val digits = phone.orEmpty().filter { it.isDigit() }
        // The last digit is used, so "+1 555-0199" gives "9".
        if (digits.isNotEmpty()) return digits.takeLast(1)
        return "?"
    }
}
