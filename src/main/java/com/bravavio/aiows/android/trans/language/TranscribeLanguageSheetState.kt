package com.bravavio.aiows.android.trans.language

/**
 * State of the language sheet: auto-detect mode, or single mode with a chosen language.
 *
 * Picking a concrete language switches to single mode.
 */
data class TranscribeLanguageSheetState(
    val single: Boolean,
    val code: String?,
) {
    /** `"auto"` in auto-detect mode, the chosen code (possibly none) in single mode. */
    val picked: String? get() = if (single) code else TranscribeLanguages.AUTO

    /**
     * Single mode with no listed code picks nothing, so it cannot be confirmed until a language is
     * chosen.
     */
    val canConfirm: Boolean get() = picked != null

    fun withMode(single: Boolean): TranscribeLanguageSheetState = copy(single = single)

    /**
     * Choosing a row always forces single mode, even from auto-detect.
     */
    fun withLanguage(code: String): TranscribeLanguageSheetState = copy(single = true, code = code)

    companion object {
        /**
         * Opens in auto-detect mode when there is no selection or it is `"auto"`. A concrete
         * selection opens in single mode, with its row chosen only if [languages] lists it.
         *
         * With [unlistedIsAuto], a selection missing from [languages] opens in auto-detect mode
         * instead.
         */
        fun of(
            selection: String?,
            languages: List<TranscribeLanguage>,
            unlistedIsAuto: Boolean = false,
        ): TranscribeLanguageSheetState {
            // Blank strings are not treated as auto here; only null and the exact "auto" value
            // are.
            if (selection == null || selection == TranscribeLanguages.AUTO) {
                return TranscribeLanguageSheetState(single = false, code = null)
            }
            val listed = languages.any { it.code == selection }
            if (!listed && unlistedIsAuto) {
                return TranscribeLanguageSheetState(single = false, code = null)
            }
            // An unlisted selection keeps single mode with no row chosen, which leaves confirm
            // disabled.
            return TranscribeLanguageSheetState(single = true, code = if (listed) selection else null)
        }
    }
}
