package com.bravavio.aiows.android.auth.phone

/**
 * A phone region.
 *
 * [dialCode] is digits only, no "+" (e.g. "359"). [display] is the "+"-prefixed
 * form shown on the chip and in the country list.
 *
 * [nsnLengths] are the valid NATIONAL-significant-number (NSN, digits after the
 * dial code, no leading trunk "0") lengths. [stripTrunkPrefix] lets a
 * region accept an optional national trunk "0" the user may type (e.g. UK
 * "07700900000"); without it the trunk "0" counts against the NSN length.
 */
data class CountryCode(
    val dialCode: String,
    val nameRes: Int,
    val nsnLengths: Set<Int>,
    val stripTrunkPrefix: Boolean = true,
) {
    /**
     * Computed on every access from dialCode, so it cannot drift from it; dialCode must hold no
     * "+" or the text shows two.
     */
    val display: String get() = "+$dialCode"
}
