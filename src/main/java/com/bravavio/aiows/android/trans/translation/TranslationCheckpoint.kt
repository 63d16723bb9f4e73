/*
 * Contract for loading and saving translation control; save reports whether storing succeeded.
 */
package com.bravavio.aiows.android.trans.translation

interface TranslationCheckpoint {
    fun load(): TranslationControl
    fun save(value: TranslationControl): Boolean
}
