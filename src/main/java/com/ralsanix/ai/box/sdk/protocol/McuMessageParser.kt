/*
 * Turns one text frame from the device, with fields joined by the shared separator and led by the
 * MCU prefix, into a typed McuMessage. The frame is split once. The second field then picks the
 * message kind, and the later fields supply its arguments, read by position with getOrNull so that
 * short frames never throw. A number that fails to parse falls back to a default such as -1 or 0,
 * or turns the whole frame into Unknown, depending on the kind. The parser keeps no state.
 */
package com.ralsanix.ai.box.sdk.protocol

import android.util.Log

object McuMessageParser {
    fun parse(text: String): McuMessage {
        val parts = text.split(ProtocolStrings.SEP).map { it.substringBefore('\u0000') }
        if (parts.isEmpty() || parts.getOrNull(0) != ProtocolStrings.PREFIX_MCU) {
            return McuMessage.Unknown
        }

        // Logging runs inside runCatching so a failure in the sanitizer or the log call cannot
        // stop the frame from being parsed.
        runCatching {
            val safeText = BleProtocolLogSanitizer.sanitize(text.toByteArray(Charsets.UTF_8)).text
            Log.d("McuMessageParser", "解析MCU消息: $safeText, parts=${parts.size}")
        }

        // A missing field reads as null, while a present but empty field (trailing "&") reads as
        // "", and several branches below treat these two cases differently.
        return when (parts.getOrNull(1)) {
            "U" -> when (parts.getOrNull(2)) {
                "ERR" -> McuMessage.UploadErr
                "WIFI" -> McuMessage.SwitchToWifiTransfer
                "LEN" -> {
                    // "MCU&U&LEN&4096" gives UploadLen(4096); a missing or non-numeric count gives
                    // UploadLen(0) rather than Unknown.
                    val n = parts.getOrNull(3)?.toLongOrNull() ?: 0L
                    McuMessage.UploadLen(n)
                }
                else -> {
                    // The bare form "MCU&U&2048" is also a length; any other non-numeric word here
                    // yields Unknown.
                    val maybeLen = parts.getOrNull(2)?.toLongOrNull()
                    maybeLen?.let { McuMessage.UploadLen(it) } ?: McuMessage.Unknown
                }
            }

            "OFF" -> McuMessage.UploadOver

            "WIFIS" -> McuMessage.WifiState(parts.getOrNull(2)?.toIntOrNull() ?: -1)
            "WIFIO" -> McuMessage.WifiOn
            "WIFIC" -> McuMessage.WifiOff
            "OW" -> if (parts.getOrNull(2) == "ERR") McuMessage.WifiOtaErr else McuMessage.Unknown
            "WIFI" -> McuMessage.WifiInfo(
                ssid = parts.getOrNull(2).orEmpty(),
                pwd = parts.getOrNull(3).orEmpty(),
                rawSegmentCount = parts.size
            ).apply { strictCredentialEvidence = isStrictWifiCredentialEvidence(text) }

            "BAT" -> McuMessage.Battery(parts.getOrNull(2)?.toIntOrNull() ?: -1)
            "USB" -> when (parts.getOrNull(2)) {
                "RQS" -> McuMessage.UsbFileReadRequest
                else -> McuMessage.UsbFileReadState(parts.getOrNull(2)?.toIntOrNull() ?: -1)
            }
            "DISK" -> if (parts.getOrNull(2) == "ERR") McuMessage.Error("DISK") else McuMessage.Unknown

            "DIR" -> if (parts.getOrNull(2) == "ERR") McuMessage.Error("DIR") else McuMessage.Unknown

            "REC" -> when (parts.getOrNull(2)) {
                "ERR" -> McuMessage.Error("REC")
                "CALL" -> McuMessage.RecMode("CALL")
                "CON" -> McuMessage.RecMode("CON")
                else -> McuMessage.Unknown
            }

            "STA" -> {
                val arg = parts.getOrNull(2)
                // The order matters: "0" and "1" are taken as Status before the catch-all, so they
                // are never read as file names, while "MCU&STA&b.wav" gives StartFile("b.wav").
                when {
                    arg == "FNAME" -> McuMessage.StartFile(parts.getOrNull(3).orEmpty())
                    arg == "0" || arg == "1" -> McuMessage.Status(arg.toInt())
                    !arg.isNullOrBlank() -> McuMessage.StartFile(arg)
                    else -> McuMessage.Unknown
                }
            }

            "STE" -> {
                val v = parts.getOrNull(2)
                // Any integer, including a negative one, is accepted; "MCU&STE&x" is Unknown.
                if (v?.toIntOrNull() != null) McuMessage.Status(v.toInt()) else McuMessage.Unknown
            }

            "STO" -> McuMessage.StopOk
            "PAU" -> McuMessage.PauseOk
            "RESU" -> McuMessage.ResumeOk

            "RT" -> {
                val base = parts.getOrNull(2)
                val delta = parts.getOrNull(3)?.toLongOrNull()
                when {
                    // Idle needs no fourth field at all, so "MCU&RT&0&" is not idle; its empty
                    // delta does not parse, and the frame becomes Unknown.
                    base == "0" && parts.getOrNull(3) == null -> McuMessage.RecordingRuntimeIdle
                    // "MCU&RT&abc&15" gives RecordingRuntime("abc", 15); a negative delta is
                    // rejected.
                    !base.isNullOrBlank() && delta != null && delta >= 0L ->
                        McuMessage.RecordingRuntime(base, delta)
                    else -> McuMessage.Unknown
                }
            }

            "T" -> if (parts.getOrNull(2) == "OK") McuMessage.SetTimeOk else McuMessage.Unknown

            "C" -> if (parts.getOrNull(2) == "ERR") McuMessage.ResumeErr else McuMessage.Unknown

            "D" -> when (parts.getOrNull(2)) {
                // Only the bare "MCU&D" means success; "MCU&D&" has an empty third field and is
                // Unknown.
                null -> McuMessage.DeleteOk
                "ERR" -> McuMessage.DeleteErr
                else -> McuMessage.Unknown
            }

            // A missing or non-numeric count is reported as -1.
            "LIST" -> {
                val fileCount = parts.getOrNull(2)?.toIntOrNull() ?: -1
                McuMessage.FileListEnd(fileCount)
            }

            "DIRS" -> {
                val fileName = parts.getOrNull(2).orEmpty()
                McuMessage.Dir(fileName)
            }

            "DIRS_SUM" -> {
                // Unlike LIST, a missing or bad total here defaults to 0.
                val total = parts.getOrNull(2)?.toIntOrNull() ?: 0
                McuMessage.DirSum(total)
            }

            "F" -> {
                val fileName = parts.getOrNull(2)
                val stamp = parts.getOrNull(3)
                val size = parts.getOrNull(4)?.toIntOrNull()
                // All three fields are required. The size must parse as a non-negative Int, so
                // sizes above Int.MAX_VALUE also make the frame Unknown.
                if (fileName.isNullOrBlank() || stamp.isNullOrBlank() || size == null || size < 0) {
                    McuMessage.Unknown
                } else {
                    McuMessage.FileInfo(fileName, stamp, size)
                }
            }

            "OT" -> when (parts.getOrNull(2)) {
                "OVER" -> McuMessage.OtaOverOk
                "ERR" -> McuMessage.OtaErr
                else -> McuMessage.Unknown
            }

            "OTA" -> when (parts.getOrNull(2)) {
                // As with D, only the bare "MCU&OTA" with no third field means ready.
                null -> McuMessage.OtaReady
                "1" -> McuMessage.OtaFrameNext
                else -> McuMessage.Unknown
            }

            "SK" -> when (parts.getOrNull(2)) {
                "OK" -> McuMessage.KeySetOk
                "VERIFY" -> McuMessage.KeyVerifyOk
                "ERR" -> McuMessage.KeyVerifyErr
                else -> McuMessage.Unknown
            }

            "BLE" -> when {
                // The exact count of three fields means "MCU&BLE&OFF&x" is Unknown.
                parts.size == 3 && parts[2] == "OFF" -> McuMessage.BleUnbindOk
                parts.size == 3 && parts[2] == "RESET" -> McuMessage.BleResetOk
                else -> McuMessage.Unknown
            }

            "FW" -> McuMessage.Firmware(parts.getOrNull(2)?.trim().orEmpty())
            "WF" -> McuMessage.WifiVersion(parts.getOrNull(2)?.trim().orEmpty())
            "UNKNOWN" -> McuMessage.Unknown

            "SPA" -> McuMessage.Space(
                totalMb = parts.getOrNull(2)?.toIntOrNull() ?: -1,
                freeMb = parts.getOrNull(3)?.toIntOrNull() ?: -1
            )

            "SHUT" -> McuMessage.Shut

            else -> McuMessage.Unknown
        }
    }
}
