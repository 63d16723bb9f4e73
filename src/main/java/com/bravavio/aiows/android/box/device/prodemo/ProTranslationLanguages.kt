/*
 * Allowed source and target language codes for translation.
 */
package com.bravavio.aiows.android.box.device.prodemo

object ProTranslationLanguages {
    val targets = setOf("cn", "en", "ja", "ko", "de", "fr", "ru")
    val sources = listOf("cn", "en")
    /**
     * Without a source, only no target or en passes; otherwise cn to cn fails but en to ja passes.
     */
    fun valid(source: String?, target: String?): Boolean = if (source == null) target == null || target == "en" else source in sources && target in targets && source != target
}
