/*
 * Holds translation control in memory only; each save replaces it and always reports success.
 */
package com.bravavio.aiows.android.trans.translation

internal class MemoryTranslationCheckpoint : TranslationCheckpoint {
    private var state = TranslationControl()

    override fun load(): TranslationControl = state

    override fun save(value: TranslationControl): Boolean {
        state = value
        return true
    }
}
