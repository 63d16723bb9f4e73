package com.bravavio.aiows.android.trans.translation

/** Time bounds for translation work done on the user's behalf. */
object TranslationLimits {
    /** Longest wait for a translated render (for example a bilingual export) before giving up. */
    const val FETCH_MS = 30_000L
}
