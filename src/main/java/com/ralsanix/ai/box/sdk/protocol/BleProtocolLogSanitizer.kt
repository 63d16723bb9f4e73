/*
 * Turns a raw BLE protocol frame into a loggable SanitizedFrame by decoding the bytes as UTF-8 and
 * testing the text against known frame shapes in a fixed order, where the first match wins.
 * Set-key, cellular-token, Wi-Fi, MAC and file-bearing frames come back as redaction markers that
 * keep only lengths or chosen numeric metadata, with hex set to null so the raw bytes are not
 * logged beside them. Any other frame passes through as single-line text capped at
 * MAX_TEXT_LENGTH, plus a hex rendering of the original bytes.
 */
package com.ralsanix.ai.box.sdk.protocol

internal object BleProtocolLogSanitizer {
    fun sanitize(data: ByteArray): SanitizedFrame {
        val raw = data.toString(Charsets.UTF_8)
        // This repeats the prefix tests of the when below. The when then picks the first prefix
        // that matches, in the same order, so an earlier listed prefix wins if several match.
        if (
            raw.startsWith(LEGACY_MR20_SET_KEY_PREFIX) ||
            raw.startsWith(APP_SET_KEY_PREFIX) ||
            raw.startsWith(LEGACY_MR20_TYPO_SET_KEY_PREFIX) ||
            raw.startsWith(MR20_SET_KEY_PREFIX) ||
            raw.startsWith(DEMO_SET_KEY_PREFIX) ||
            raw.startsWith(UNPREFIXED_SET_KEY_PREFIX)
        ) {
            val prefix =
                when {
                    raw.startsWith(LEGACY_MR20_SET_KEY_PREFIX) -> LEGACY_MR20_SET_KEY_PREFIX
                    raw.startsWith(APP_SET_KEY_PREFIX) -> APP_SET_KEY_PREFIX
                    raw.startsWith(LEGACY_MR20_TYPO_SET_KEY_PREFIX) -> LEGACY_MR20_TYPO_SET_KEY_PREFIX
                    raw.startsWith(MR20_SET_KEY_PREFIX) -> MR20_SET_KEY_PREFIX
                    raw.startsWith(DEMO_SET_KEY_PREFIX) -> DEMO_SET_KEY_PREFIX
                    else -> UNPREFIXED_SET_KEY_PREFIX
                }
            // Only the length of the secret after the prefix survives. For example, "APP&SK&abcd"
            // becomes "APP&SK&<redacted,len=4>".
            val length = raw.removePrefix(prefix).length
            return SanitizedFrame("$prefix<redacted,len=$length>", hex = null)
        }

        // Set-key prefixes are tested first, so these checks only see frames that none of them
        // matched.
        if (raw.startsWith(CELLULAR_TOKEN_PREFIX)) {
            return sanitizeCellularToken(raw)
        }

        if (raw.startsWith(MCU_WIFI_PREFIX)) {
            return sanitizeWifi(raw, MCU_WIFI_PREFIX)
        }
        if (raw.startsWith(MR20_WIFI_PREFIX)) {
            return sanitizeWifi(raw, MR20_WIFI_PREFIX)
        }
        if (raw.startsWith(CARD_MAC_PREFIX)) {
            return SanitizedFrame("MCU&MAC&<redacted>", hex = null)
        }
        if (raw.startsWith(MR20_MAC_PREFIX)) {
            return SanitizedFrame("$MR20_MAC_PREFIX<redacted>", hex = null)
        }

        if (isFileBearingFrame(raw)) {
            return sanitizeFileBearingFrame(raw)
        }

        // This is the fallback for frames that match no sensitive shape. Its text is flattened and
        // truncated, and its hex is built from the full original bytes, not the truncated text.
        return SanitizedFrame(
            text = toSingleLine(raw).take(MAX_TEXT_LENGTH),
            hex = data.joinToString(separator = " ") { "".format(it) },
        )
    }

    private fun sanitizeCellularToken(raw: String): SanitizedFrame {
        // The limit of 2 keeps a token that contains '&' in one piece. For example,
        // "APP&CPW&TOKEN&12&x&y" gives offset 12 and a token length of 3.
        val fields = raw.removePrefix(CELLULAR_TOKEN_PREFIX).split('&', limit = 2)
        // A non-numeric or missing offset is logged as -1, and a missing token as length 0, so
        // malformed frames still log without throwing.
        val offset = fields.getOrNull(0)?.toIntOrNull() ?: -1
        val tokenLength = fields.getOrNull(1)?.length ?: 0
        return SanitizedFrame("${CELLULAR_TOKEN_PREFIX}offset=$offset&<redacted,len=$tokenLength>", hex = null)
    }

    private fun sanitizeWifi(raw: String, prefix: String): SanitizedFrame {
        // The limit of 2 leaves any further separators inside the password field. A missing SSID
        // or password is reported as length 0.
        val fields = raw.removePrefix(prefix).split(*charArrayOf(), limit = 2)
        val ssidLength = fields.getOrNull(0)?.length ?: 0
        val passwordLength = fields.getOrNull(1)?.length ?: 0
        return SanitizedFrame("${prefix}ssid=<redacted,len=$ssidLength>&pwd=<redacted,len=$passwordLength>", hex = null)
    }

    /**
     * This returns true when the first two fields form a command pair known to carry file data and
     * the frame has that pair's minimum field count, or, for some pairs, a third field outside the
     * listed values.
     */
    private fun isFileBearingFrame(raw: String): Boolean {
        val fields = raw.split(*charArrayOf())
        return (fields.take(2) == listOf("APP", "LIST") && fields.size >= 3) ||
            (fields.take(2) == listOf("APP", "") && fields.size >= 4) ||
            (fields.take(2) == listOf("APP", "") && fields.size >= 4) ||
            (fields.take(2) == listOf("APP", "") && fields.size >= 3) ||
            (fields.take(2) == listOf("APP", "FILEMODE") && fields.size >= 4) ||
            (fields.take(2) == listOf("", "FILEMODE") && fields.size >= 3) ||
            (fields.take(2) == listOf("", "DIRS") && fields.size >= 3) ||
            (fields.take(2) == listOf("", "") && fields.size >= 4) ||
            (fields.take(2) == listOf("", "") && fields.getOrNull(2) !in listOf(null, "0", "1")) ||
            (fields.take(2) == listOf("", "") && fields.getOrNull(2) != "0") ||
            (fields.take(2) == listOf("", "LIST") && fields.size >= 3) ||
            (fields.take(2) == listOf("", "") && fields.size >= 4) ||
            (fields.take(2) == listOf("", "") && fields.size >= 4) ||
            (fields.take(2) == listOf("", "") && fields.size >= 4) ||
            (fields.take(2) == listOf("", "DIRS") && fields.size >= 3) ||
            (fields.take(2) == listOf("", "") && fields.size >= 4) ||
            (fields.take(2) == listOf("", "") && fields.size >= 3) ||
            (fields.take(2) == listOf("", "") && fields.size >= 3)
    }

    /**
     * Only the command, meaning the first two fields joined by '&', is kept, and the file content
     * is replaced by a marker.
     */
    private fun sanitizeFileBearingFrame(raw: String): SanitizedFrame {
        val fields = raw.split(*charArrayOf())
        val command = fields.take(2).joinToString("&")
        // Only numeric metadata is extracted per command, and unparseable or missing numbers
        // become -1. For example, an "APP&C" frame whose fifth field is "100" gets " offset=100".
        // A missing FILEMODE done flag is shown as "?".
        val metadata =
            when (command) {
                "MCU&FILEMODE" -> {
                    val mode = fields.getOrNull(3)?.toIntOrNull() ?: -1
                    val done = fields.getOrNull(4) ?: "?"
                    " mode=$mode done=$done"
                }
                "MCU&F" -> " duration=${fields.getOrNull(4)?.toIntOrNull() ?: -1}"
                "MCU&RT" -> " elapsed=${fields.getOrNull(3)?.toLongOrNull() ?: -1L}"
                "YJJ_DEV&F" -> " duration=${fields.getOrNull(4)?.toLongOrNull() ?: -1L}"
                "YJJ_DEV&RT" -> " elapsed=${fields.getOrNull(3)?.toLongOrNull() ?: -1L}"
                "APP&C" -> " offset=${fields.getOrNull(4)?.toLongOrNull() ?: -1L}"
                else -> ""
            }
        return SanitizedFrame("$command&<file-redacted>$metadata", hex = null)
    }

    private fun toSingleLine(line: String): String =
        line.replace(Regex(""), " ")

    /**
     * text is always filled, and hex is non-null only for pass-through frames.
     */
    internal data class SanitizedFrame(
        val text: String,
        val hex: String?,
    )

    /**
     * This is the maximum number of characters kept from an unredacted frame's text.
     */
    private const val MAX_TEXT_LENGTH = 200
    private const val LEGACY_MR20_SET_KEY_PREFIX = ""
    private const val LEGACY_MR20_TYPO_SET_KEY_PREFIX = ""
    private const val MR20_SET_KEY_PREFIX = ""
    private const val DEMO_SET_KEY_PREFIX = ""
    private const val APP_SET_KEY_PREFIX = "APP&SK&"
    private const val UNPREFIXED_SET_KEY_PREFIX = ""
    private const val CELLULAR_TOKEN_PREFIX = "APP&CPW&TOKEN&"
    private const val MCU_WIFI_PREFIX = ""
    private const val MR20_WIFI_PREFIX = "YJJ_DEV&WIFI&"
    private const val CARD_MAC_PREFIX = ""
    private const val MR20_MAC_PREFIX = "YJJ_DEV&MAC&"
}
