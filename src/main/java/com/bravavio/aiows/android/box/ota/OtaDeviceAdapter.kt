/*
 * Chooses per-device OTA settings and turns raw device text into McuMessage values. forDevice is
 * the only way to build an adapter, and it returns one only for HERA_CLIP and MR20; every derived
 * setting then branches on whether the type is MR20. HERA_CLIP text goes straight to
 * McuMessageParser. Other text is cut at the first NUL, matched against fixed literals, and then
 * handed to Mr20MessageParser. isRejected picks out the parsed messages that end a transfer.
 */
package com.bravavio.aiows.android.box.ota

import com.ralsanix.ai.box.sdk.protocol.DefaultDeviceProtocol
import com.ralsanix.ai.box.sdk.protocol.DeviceProtocol
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import com.ralsanix.ai.box.sdk.protocol.McuMessageParser
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.Mr20DeviceProtocol
import com.bravavio.aiows.android.box.device.Mr20Message
import com.bravavio.aiows.android.box.device.Mr20MessageParser

/** Per-device OTA transfer settings and message parsing. */
class OtaDeviceAdapter private constructor(
    val protocol: DeviceProtocol,
    val frameGapMs: Long,
    val frameWithoutResponse: Boolean,
    val finishDelayMs: Long,
    private val deviceType: DeviceType,
) {
    /**
     * MR20 is the only type for which this is true; minimumBattery, requestedMtu, formatLength and
     * parseResend all branch on it.
     */
    val usesSequence: Boolean get() = deviceType == DeviceType.MR20
    val minimumBattery: Int get() = if (usesSequence) 30 else 40
    val requestedMtu: Int get() = if (usesSequence) 249 else 247

    fun formatLength(fileSize: Int, width: Int): String = if (usesSequence) {
        fileSize.toString()
    } else {
        OtaFraming.len(fileSize, width)
    }

    /**
     * Accepts only four parts whose first three are empty and whose last is 1 to 5 decimal digits
     * in 0..65535; "70000" passes the digit check but fails the range, giving null.
     */
    fun parseResend(text: String): Int? {
        if (!usesSequence) return null
        val parts = text.substringBefore('\u0000').split(*charArrayOf())
        if (parts.size != 4 || parts.take(3) != listOf("", "", "")) return null
        val token = parts[3]
        if (token.length !in 1..5 || token.any { it !in '0'..'9' }) return null
        return token.toIntOrNull()?.takeIf { it in 0..0xFFFF }
    }

    fun parse(text: String): McuMessage {
        if (deviceType == DeviceType.HERA_CLIP) return McuMessageParser.parse(text)
        val normalized = text.substringBefore('\u0000')
        val parts = normalized.split(*charArrayOf())
        if (parts.firstOrNull() != "") return McuMessage.Unknown
        // Exact whole-string matches are tried before the part-count check, so these literals are
        // recognised whatever their part count.
        when (normalized) {
            "YJJ_DEV&OT&OVER" -> return McuMessage.OtaOverOk
            "YJJ_DEV&UNKNOWN" -> return McuMessage.Error("UNKNOWN")
            "YJJ_DEV&OT&ERR" -> return McuMessage.OtaErr
            "YJJ_DEV&OW&ERR" -> return McuMessage.WifiOtaErr
            "YJJ_DEV&WIFIC" -> return McuMessage.WifiOff
            "YJJ_DEV&WIFIO" -> return McuMessage.WifiOn
            "YJJ_DEV&OTA" -> return McuMessage.OtaReady
            "YJJ_DEV&OTA&TIMEOUT" -> return McuMessage.Error("OTA_TIMEOUT")
        }
        if (parts.size != 3) return McuMessage.Unknown
        return when (val custom = Mr20MessageParser.parse(normalized)) {
            is Mr20Message.Status -> McuMessage.Status(custom.value)
            is Mr20Message.UsbFileReadState ->
                McuMessage.UsbFileReadState(if (custom.enabled) 1 else 0)
            is Mr20Message.Battery -> McuMessage.Battery(custom.percent)
            is Mr20Message.Firmware -> McuMessage.Firmware(custom.version)
            is Mr20Message.WifiFirmware -> McuMessage.WifiVersion(custom.version)
            is Mr20Message.WifiState -> if (parts[2] in ('0'..'7').map(Char::toString)) {
                McuMessage.WifiState(custom.value)
            } else {
                McuMessage.Unknown
            }
            else -> McuMessage.Unknown
        }
    }

    /**
     * Covers OtaErr and the two Error types that parse itself produces; WifiOtaErr is not
     * included, and OtaPreBurnSignals checks it separately.
     */
    fun isRejected(message: McuMessage): Boolean = message is McuMessage.OtaErr ||
        message is McuMessage.Error && message.type in setOf("UNKNOWN", "OTA_TIMEOUT")

    companion object {
        // Unsupported types get null; MR20 writes frames without waiting for a response, with an 8
        // ms gap against 5 ms for HERA_CLIP.
        fun forDevice(type: DeviceType): OtaDeviceAdapter? = when (type) {
            DeviceType.HERA_CLIP -> OtaDeviceAdapter(DefaultDeviceProtocol(), 5, false, 0, type)
            DeviceType.MR20 -> OtaDeviceAdapter(Mr20DeviceProtocol(), 8, true, 0, type)
            else -> null
        }
    }
}
