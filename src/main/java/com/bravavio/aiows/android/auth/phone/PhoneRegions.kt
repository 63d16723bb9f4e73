package com.bravavio.aiows.android.auth.phone

import com.bravavio.aiows.android.R

// Supported country/region list for phone login (includes auto-detection and validation).
object PhoneRegions {
    private const val DIAL_CODE_CN = "86"

    /**
     * Mainland mobile numbers only: "1", then 3-9, then nine more digits, giving an 11-digit NSN
     * such as +8613812345678.
     */
    private val CN_E164_REGEX = Regex("^\\+861[3-9]\\d{9}$")
    /**
     * Fallback for any region without its own rule: a nonzero leading digit and 6 to 15 digits in
     * total after the plus.
     */
    private val GENERIC_E164_REGEX = Regex("^\\+[1-9]\\d{5,14}$")
    /**
     * Spanish mobiles start 60-69 or 71-74, followed by seven digits, for a 9-digit NSN.
     */
    private val ES_MOBILE_REGEX = Regex("^\\+34(?:6[0-9]|7[1-4])[0-9]{7}$")

    /**
     * The first entry is the default region, and list order also decides ties in lookups that use
     * firstOrNull.
     */
    private val REGIONS = listOf(
        CountryCode(DIAL_CODE_CN, R.string.login_country_china, setOf(11)),                       // China +86, 11 digits
        CountryCode("1", R.string.login_country_united_states, setOf(10)),                        // +1, 10 digits
        CountryCode("852", R.string.login_country_hong_kong, setOf(8)),                           // Hong Kong 8 digits
        CountryCode("853", R.string.login_country_macau, setOf(8)),                               // Macau 8 digits
        CountryCode("886", R.string.login_country_taiwan, setOf(9)),                              // Taiwan 9 digits
        CountryCode("81", R.string.login_country_japan, setOf(10, 11)),                           // Japan 10 or 11 digits
        CountryCode("65", R.string.login_country_singapore, setOf(8)),                            // Singapore 8 digits
        CountryCode("44", R.string.login_country_united_kingdom, setOf(10)),                      // UK 10 digits
        CountryCode("82", R.string.login_country_south_korea, setOf(9, 10)),                      // South Korea 9 or 10 digits
        CountryCode("49", R.string.login_country_germany, setOf(10, 11)),                         // Germany 10 or 11 digits
        CountryCode("33", R.string.login_country_france, setOf(9)),                               // France 9 digits
        // Spain: no trunk prefix stripping; mobile prefix is checked in validate()
        CountryCode("34", R.string.login_country_spain, setOf(9), false),
    )

    fun all(): List<CountryCode> = REGIONS

    fun default(): CountryCode = REGIONS.first()

    fun byDialCode(dialCode: String): CountryCode? = REGIONS.firstOrNull { it.dialCode == dialCode }

    /**
     * Local length check before requesting a login OTP, for regions with a fixed NSN length.
     */
    fun canRequestLoginOtp(normalizedPhone: String): Boolean {
        // This check must run before the "+1" branch, because "+852..." does not start with "+1"
        // but other codes might overlap later.
        if (normalizedPhone.startsWith("+852")) {
            val nsn = normalizedPhone.removePrefix("+852")
            return nsn.length == 8
        }
        if (normalizedPhone.startsWith("+1")) {
            val nsn = normalizedPhone.removePrefix("+1")
            // NANP NSN must be 10 digits
            return nsn.length == 10
        }
        // Regions without an entry here are not blocked locally.
        return true
    }

    /** Detect and choose the correct region based on raw input (supports +xx / 00 prefixes). */
    fun detectRegion(raw: String): CountryCode? {
        var digits = raw.filter(Char::isDigit)
        if (digits.isEmpty()) return null

        val hasPlus = raw.trimStart().startsWith("+")
        if (!hasPlus) {
            if (digits.startsWith("00")) {
                // Removes the "00" prefix, but also any zeros after it, so "0086..." becomes
                // "86...".
                digits = digits.trimStart('0')
            } else {
                // Input with no plus and no 00 prefix is national, so no region can be detected
                // from it.
                return null
            }
        }
        return longestPrefixMatch(digits)
    }

    // Normalize into E.164 (+CC...). Support spaces/dashes/parentheses and 00 prefix.
    fun normalize(raw: String, cc: CountryCode): String? {
        val digits = raw.filter(Char::isDigit)
        if (digits.isEmpty()) return null

        val hasPlus = raw.trimStart().startsWith("+")

        // If there is + or 00 prefix, detect country directly
        if (hasPlus || digits.startsWith("00")) {
            // Removes the "00" prefix, and any further leading zeros, from the international
            // digits.
            val intl = if (hasPlus) digits else digits.trimStart('0')
            // Detect region from international digits (longest prefix match)
            val detected = if (intl.isEmpty()) null else longestPrefixMatch(intl)
            if (detected != null) {
                val nsn = intl.substring(detected.dialCode.length)
                // "+44 07700..." becomes "+447700..." because the trunk 0 is dropped, but Spain
                // keeps the digits as typed.
                val compactNsn = if (detected.stripTrunkPrefix) nsn.trimStart('0') else nsn
                val candidate = "+${detected.dialCode}$compactNsn"
                return validate(candidate, detected)
            } else {
                // Detection failed; treat as generic E.164 when + present
                if (hasPlus) {
                    val candidate = "+$intl"
                    return validate(candidate, null)
                }
                // 00 without detection: fall back to the selected region
            }
        }

        // Regions that strip a trunk "0" accept both national (with 0) and international styles.
        val nationalDigits = if (cc.stripTrunkPrefix) digits.trimStart('0') else digits
        // The input was only zeros, so there is no number left to build.
        if (nationalDigits.isEmpty()) return null

        // Handle "0 + international form" (local phone starts with 0 while no + / 00):
        // if the leading digits are a dial code and the remainder matches the selected region length,
        // treat it as international combo and strip the leading dial code.
        if (nationalDigits.length > cc.dialCode.length && nationalDigits.startsWith(cc.dialCode)) {
            // With cc +86, the input "8613812345678" leaves the remainder "13812345678", whose 11
            // digits match, so the result is "+8613812345678".
            val remainder = nationalDigits.substring(cc.dialCode.length)
            // Also strip leading trunk 0 again
            val remainderTrimmed = if (cc.stripTrunkPrefix) remainder.trimStart('0') else remainder
            if (cc.nsnLengths.contains(remainderTrimmed.length)) {
                val candidate = "+${cc.dialCode}$remainderTrimmed"
                return validate(candidate, cc)
            }
        }

        val compactNsn = nationalDigits
        val candidate = "+${cc.dialCode}$compactNsn"
        return validate(candidate, cc)
    }

    private fun longestPrefixMatch(digits: String): CountryCode? {
        // Longest match wins, so "852..." picks Hong Kong over any shorter dial code that might
        // also match.
        return REGIONS.filter { digits.startsWith(it.dialCode) }
            .maxByOrNull { it.dialCode.length }
    }

    private fun validate(e164: String, region: CountryCode?): String? {
        val regex = when (region?.dialCode) {
            DIAL_CODE_CN -> CN_E164_REGEX
            "34" -> ES_MOBILE_REGEX // Spain: require 6/7 first digit
            else -> GENERIC_E164_REGEX
        }
        // Returns null, not an exception, when the number does not match.
        return if (regex.matches(e164)) e164 else null
    }

    fun localPart(e164: String, cc: CountryCode): String {
        return e164.removePrefix(cc.display)
    }
}
