package com.bravavio.aiows.android.trans.translation

/**
 * A meeting's translation state as the checkpoint keeps it: whether the translation is shown, the
 * pending intent, the last full ("all") result, the latest snapshot and the snapshots cached by
 * "target_scope".
 */
data class TranslationControl(
    val visible: Boolean = false,
    val intent: TranslationIntent? = null,
    val lastFull: TranslationSnapshot? = null,
    val latest: TranslationSnapshot? = null,
    val cached: Map<String, TranslationSnapshot> = emptyMap(),
)
