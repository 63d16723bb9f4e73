/*
 * Turns one MR20 text notification into a typed Mr20Message. parse cuts the text at the first NUL,
 * splits it on '&', requires the first field to be "YJJ_DEV", and dispatches on the second field
 * as a tag. Each tag branch checks the exact field count and value format before building a
 * message. Anything failing those checks becomes Mr20Message.Unknown, except malformed SKB and MAC
 * replies, which become InvalidPairingInfo.
 */
package com.bravavio.aiows.android.box.device

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/** Pure parser for MR20's null-terminated text notifications. */
object Mr20MessageParser {
    /**
     * Accepts a timestamp-shaped name with an optional suffix: an underscore followed by either
     * three digits or N or V plus two digits. The regex checks only digit shapes, not calendar
     * validity.
     */
    private val recordingFileName = Regex(
        "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}-[0-9]{2}-[0-9]{2}" +
            "(?:_(?:[0-9]{3}|[NV][0-9]{2}))?"
    )
    /**
     * STRICT with "uuuu" makes parsing fail on impossible values such as month 13 or a day beyond
     * the month's length, which the regex alone would let through.
     */
    private val recordingFileDateTime = DateTimeFormatter
        .ofPattern("uuuu-MM-dd HH-mm-ss")
        .withResolverStyle(ResolverStyle.STRICT)

    /**
     * Empty input is rejected, so an empty field never counts as a number.
     */
    private fun isAsciiDigits(value: CharSequence): Boolean =
        value.isNotEmpty() && value.all { it in '0'..'9' }

    /**
     * Only bare ASCII digits reach toIntOrNull, so signs, spaces and non-ASCII digits give null. A
     * digit run too large for Int also gives null.
     */
    private fun parseAsciiDecimal(value: String): Int? =
        value.takeIf(::isAsciiDigits)?.toIntOrNull()

    /**
     * Both checks must pass. The first 19 characters are the timestamp part that the regex
     * guarantees, and any suffix is left out of the date parse.
     */
    private fun validRecordingFileName(value: String): Boolean =
        recordingFileName.matches(value) &&
            runCatching {
                LocalDateTime.parse(value.take(19), recordingFileDateTime)
            }.isSuccess

    fun parse(text: String): Mr20Message {
        // Text without a NUL is used whole, and an empty string splits into one empty field and so
        // yields Unknown.
        val parts = text.substringBefore('\u0000').split('&')
        if (parts.firstOrNull() != "YJJ_DEV") return Mr20Message.Unknown
        val tag = parts.getOrNull(1) ?: return Mr20Message.Unknown
        return when (tag) {
            "BAT" -> if (parts.size == 3) {
                parts[2].let(::parseAsciiDecimal)
                    ?.takeIf { it in 0..100 }
                    ?.let(Mr20Message::Battery)
            } else {
                null
            } ?: Mr20Message.Unknown // 0-100 inclusive.
            "FW", "WF" -> if (parts.size != 3 || parts[2].trim().isEmpty()) {
                Mr20Message.Unknown
            } else {
                if (parts[1] == "FW") {
                    Mr20Message.Firmware(parts[2].trim())
                } else {
                    Mr20Message.WifiFirmware(parts[2].trim())
                }
            }
            "SKB" -> if (parts.size == 3 && parts[2] in setOf("0", "1")) {
                Mr20Message.SavedPairingKey(parts[2] == "1")
            } else {
                Mr20Message.InvalidPairingInfo
            }
            "T" -> if (parts.size == 3 && parts[2] == "OK") {
                Mr20Message.TimeSetOk
            } else {
                Mr20Message.Unknown
            }
            "STE" -> if (parts.size != 3 || parts[2] !in setOf("0", "1", "2")) {
                Mr20Message.Unknown
            } else {
                Mr20Message.Status(parts[2].toInt())
            }
            "STA" -> if (parts.size == 3 && validRecordingFileName(parts[2])) {
                Mr20Message.StartFile(parts[2])
            } else {
                Mr20Message.Unknown
            }
            "STA_BY_VAD" -> if (parts.size == 2) Mr20Message.VadStarted else Mr20Message.Unknown
            "STO" -> if (parts.size == 2) Mr20Message.StopOk else Mr20Message.Unknown
            "STO_BY_VAD" -> if (parts.size == 2) Mr20Message.StopOk else Mr20Message.Unknown
            "PAU" -> if (parts.size == 2) Mr20Message.PauseOk else Mr20Message.Unknown
            "RESU" -> if (parts.size == 2) Mr20Message.ResumeOk else Mr20Message.Unknown
            "D" -> when {
                parts.size == 2 -> Mr20Message.DeleteOk
                parts.size == 3 && parts[2] == "ERR" -> Mr20Message.DeleteError
                else -> Mr20Message.Unknown
            }
            "RT" -> if (
                parts.size != 4 ||
                !validRecordingFileName(parts[2]) ||
                !parts[3].let(::isAsciiDigits)
            ) {
                Mr20Message.Unknown
            } else {
                // Rejecting values above Long.MAX_VALUE / 1000 keeps seconds multiplied by 1000
                // within Long range. toLongOrNull also returns null for digit runs beyond Long.
                val seconds = parts[3].toLongOrNull()
                if (seconds == null || seconds > Long.MAX_VALUE / 1_000) {
                    Mr20Message.Unknown
                } else {
                    Mr20Message.RecordingRuntime(parts[2], seconds)
                }
            }
            "VAD T" -> if (parts.size == 3 && parts[2] == "ERR") {
                Mr20Message.VadTimeoutError
            } else {
                Mr20Message.Unknown
            }
            "VAD_T" -> when {
                // The timeout is accepted only for 1 through 599 seconds, so 600 is rejected,
                // while VAD_T&30&OK gives VadTimeout(30).
                parts.size == 4 && parts[3] == "OK" -> parts[2].let(::parseAsciiDecimal)
                    ?.takeIf { it in 1 until 600 }
                    ?.let(Mr20Message::VadTimeout)
                    ?: Mr20Message.Unknown
                parts.size == 3 && parts[2] == "ERR" -> Mr20Message.VadTimeoutError
                else -> Mr20Message.Unknown
            }
            "USB" -> when {
                parts.size != 3 -> Mr20Message.Unknown
                parts[2] == "0" -> Mr20Message.UsbFileReadState(false)
                parts[2] == "1" -> Mr20Message.UsbFileReadState(true)
                parts[2] == "RQS" -> Mr20Message.UsbFileReadRequest
                else -> Mr20Message.Unknown
            }
            "BLE" -> when {
                parts.size == 3 && parts[2] == "RESET" -> Mr20Message.BleResetOk
                parts.size == 4 &&
                    parts[2] == "RESET" &&
                    parts[3] == "ERR" -> Mr20Message.BleResetError
                else -> Mr20Message.Unknown
            }
            "RESET_SK" -> if (parts.size != 3 || parts[2] != "OK") {
                Mr20Message.Unknown
            } else {
                Mr20Message.ResetKeyOk
            }
            "MODE" -> when {
                parts.size != 3 -> Mr20Message.Unknown
                parts[2] == "Normal" ->
                    Mr20Message.RecordingMode(Mr20DeviceRecordingMode.MANUAL)
                parts[2] == "VAD" ->
                    Mr20Message.RecordingMode(Mr20DeviceRecordingMode.SMART)
                else -> Mr20Message.Unknown
            }
            "VAD_mode", "Normal_mode" -> if (parts.size == 2) {
                Mr20Message.RecordingMode(
                    if (parts[1] == "VAD_mode") {
                        Mr20DeviceRecordingMode.SMART
                    } else {
                        Mr20DeviceRecordingMode.MANUAL
                    },
                    true
                )
            } else {
                Mr20Message.Unknown
            }
            "SK" -> when {
                parts.size == 3 && parts[2] == "OK" -> Mr20Message.KeyOk
                parts.size == 3 && parts[2] == "ERR" -> Mr20Message.KeyError
                else -> Mr20Message.Unknown
            }
            "MAC" -> if (
                parts.size != 3 ||
                !parts[2].matches(Regex("[0-9a-fA-F]{12}"))
            ) {
                // A field count other than three, or anything but exactly twelve hex digits,
                // counts as invalid pairing data.
                Mr20Message.InvalidPairingInfo
            } else {
                // The digits are cut into six pairs, joined with colons and uppercased.
                Mr20Message.PairingMac(
                    parts[2].chunked(2).joinToString(":").uppercase()
                )
            }
            "WIFIS" -> if (parts.getOrNull(2)?.toIntOrNull() == null) {
                Mr20Message.Unknown
            } else {
                Mr20Message.WifiState(parts[2].toInt())
            }
            "WIFIC" -> Mr20Message.WifiClosed
            "REC", "DISK" -> if (parts.size != 3 || parts[2] != "ERR") {
                Mr20Message.Unknown
            } else {
                Mr20Message.RecordingIssue(
                    when (tag) {
                        "REC" -> Mr20RecordingIssue.RECORDING_ERROR
                        "DISK" -> Mr20RecordingIssue.STORAGE_FULL
                        else -> error("Unhandled recording issue $tag")
                    }
                )
            }
            "SPA" -> if (parts.size != 4) {
                Mr20Message.Unknown
            } else {
                val available = parts[2].let(::parseAsciiDecimal)
                val configured = parts[3].let(::parseAsciiDecimal)
                // Both values must be digit-only, and configured must be positive with available
                // not above it. So SPA&5&3 and SPA&0&0 are Unknown, while SPA&3&5 gives Space(3,
                // 5).
                when {
                    available == null || configured == null -> Mr20Message.Unknown
                    available < 0 || configured <= 0 ||
                        available > configured -> Mr20Message.Unknown
                    else -> Mr20Message.Space(available, configured)
                }
            }
            else -> Mr20Message.Unknown
        }
    }
}
