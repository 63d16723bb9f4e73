/*
 * Encodes MR20 BLE commands as byte payloads by joining the YJJ_BLE prefix and the arguments with
 * '&' through one shared helper. Builders for features the MR20 does not offer throw
 * IllegalStateException instead of returning bytes. Builders that take arguments check them with
 * require before encoding, and the ones carrying dates also parse them with strict formatters. The
 * expected reply strings for unbind and BLE reset are exposed next to the commands.
 */
package com.bravavio.aiows.android.box.device

import com.ralsanix.ai.box.sdk.protocol.DeviceProtocol
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/**
 * MR20 BLE command codec.
 */
class Mr20DeviceProtocol : DeviceProtocol {
    private companion object {
        @Deprecated("BLE command prefix.")
        const val COMMAND_PREFIX = "YJJ_BLE"

        /**
         * STRICT resolution needs the 'uuuu' proleptic year, because 'yyyy' would require an era
         * field and would fail every parse.
         */
        private val LOCAL_RTC_FORMATTER: DateTimeFormatter =
            DateTimeFormatter.ofPattern("uuuuMMddHHmmss").withResolverStyle(ResolverStyle.STRICT)
        private val DIRECTORY_FORMATTER: DateTimeFormatter =
            DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT)
        private val FILE_FORMATTER: DateTimeFormatter =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH-mm-ss").withResolverStyle(ResolverStyle.STRICT)
        private val DIRECTORY_PATTERN = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")
        /**
         * The suffix is optional: an underscore followed by either three digits or N or V plus two
         * digits.
         */
        private val FILE_PATTERN = Regex(
            "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}-[0-9]{2}-[0-9]{2}(?:_(?:[0-9]{3}|[NV][0-9]{2}))?"
        )
    }

    /**
     * Encodes with Kotlin's default UTF-8. For example, command(COMMAND_PREFIX, "USB", "1") yields
     * "YJJ_BLE&USB&1".
     */
    private fun command(vararg parts: String): ByteArray =
        parts.joinToString("&").toByteArray()

    /**
     * Returning Nothing lets the overrides declared as Nothing delegate here, so callers get an
     * exception and never a payload.
     */
    private fun unsupported(name: String): Nothing =
        throw IllegalStateException("MR20 $name 未开放生产能力")

    override fun buildGetStatus(): ByteArray = command(COMMAND_PREFIX, "STE")

    override fun buildQueryRecordingRuntime(): ByteArray = command(COMMAND_PREFIX, "RT")

    override fun buildStartRecord(): ByteArray = command(COMMAND_PREFIX, "STA")

    override fun buildStopRecord(): ByteArray = command(COMMAND_PREFIX, "STO")

    override fun buildPauseRecord(): ByteArray = command(COMMAND_PREFIX, "PAU")

    override fun buildResumeRecord(): ByteArray = command(COMMAND_PREFIX, "RESU")

    override fun buildQuerySpace(): ByteArray = command(COMMAND_PREFIX, "SPACE")

    override fun buildQueryBattery(): ByteArray = command(COMMAND_PREFIX, "BAT")

    override fun buildQueryFirmware(): ByteArray = command(COMMAND_PREFIX, "FW")

    override fun buildSetTime(yyyymmddHHMMSS: String): ByteArray {
        // The digit and length check runs first. The strict parse then rejects impossible values
        // such as month 13, and its result is discarded.
        require(yyyymmddHHMMSS.length == 14 && yyyymmddHHMMSS.all { it in '0'..'9' }) {
            "MR20 本地 RTC 必须是 14 位 yyyyMMddHHmmss"
        }
        // Rewraps the parse failure so that both checks throw IllegalArgumentException.
        runCatching { LocalDateTime.parse(yyyymmddHHMMSS, LOCAL_RTC_FORMATTER) }
            .onFailure { throw IllegalArgumentException("MR20 本地 RTC 日期非法", it) }
        return command(COMMAND_PREFIX, "T", yyyymmddHHMMSS)
    }

    override fun buildListDirs(): Nothing = unsupported("file catalog")

    override fun buildListFiles(dir: String): Nothing = unsupported("file catalog")

    override fun buildRequestFile(dir: String, file: String): Nothing = unsupported("file transfer")

    override fun buildShutTransfer(): Nothing = unsupported("file transfer")

    override fun buildDeleteFile(dir: String, file: String): ByteArray {
        // The directory must match yyyy-MM-dd and also be a real calendar date.
        require(DIRECTORY_PATTERN.matches(dir) && runCatching { LocalDate.parse(dir, DIRECTORY_FORMATTER) }.isSuccess) {
            "MR20 删除目录非法"
        }
        // Only the first 19 characters, the timestamp, are parsed, so the optional suffix is
        // checked by the regex alone.
        require(FILE_PATTERN.matches(file) && runCatching {
            LocalDateTime.parse(file.take(19), FILE_FORMATTER)
        }.isSuccess) { "MR20 删除文件名非法" }
        return command(COMMAND_PREFIX, "D", dir, file)
    }

    override fun buildWifiOn(): Nothing = unsupported("wifi")

    override fun buildWifiOff(): Nothing = unsupported("wifi")

    override fun buildWifiInfo(): Nothing = unsupported("wifi")

    override fun buildWifiState(): ByteArray = command(COMMAND_PREFIX, "WIFIS")

    override fun buildWifiVersion(): ByteArray = command(COMMAND_PREFIX, "WF")

    override fun buildSetUsbFileRead(enabled: Boolean): ByteArray =
        command(COMMAND_PREFIX, "USB", if (enabled) "1" else "0")

    fun buildQueryUsbFileRead(): ByteArray = command(COMMAND_PREFIX, "GET", "USB")

    override fun buildGetRecMode(): ByteArray = command(COMMAND_PREFIX, "MODE")

    fun buildSwitchRecordingMode(): ByteArray = command(COMMAND_PREFIX, "SWITCH_MODE")

    fun buildQueryVadTimeout(): ByteArray = command(COMMAND_PREFIX, "VAD_T")

    fun buildSetVadTimeout(seconds: Int): ByteArray {
        // Values outside 1 to 599 throw IllegalArgumentException with the default require message.
        require(seconds in 1..599)
        return command(COMMAND_PREFIX, "VAD_T", seconds.toString())
    }

    override fun buildBleUnbind(): ByteArray = command(COMMAND_PREFIX, "SK", "RESET")

    override fun buildSyncWifiCredentials(): ByteArray = command(COMMAND_PREFIX, "WIFI", "CH")

    override fun buildBleReset(): ByteArray = command(COMMAND_PREFIX, "BLE", "RESET")

    override val bleUnbindReply: String = "YJJ_DEV&RESET_SK&OK"

    override val bleResetReply: String = "YJJ_DEV&BLE&RESET"

    /** MR20 device reset uses the BLE reset command. */
    override fun buildDeviceReset(): ByteArray = buildBleReset()

    fun buildQueryPairingInfo(): ByteArray = command(COMMAND_PREFIX, "INFO")

    override fun buildSetKey(key: String): ByteArray {
        // Only the length in UTF-16 chars is checked, and the characters themselves are not.
        require(key.length == 16) { "MR20 device_key 必须是 16 位" }
        return command(COMMAND_PREFIX, "SK", key)
    }

    override fun buildSwitchToWifiTransfer(): Nothing = unsupported("wifi transfer")

    override fun buildMcuOtaStart(formattedLen: String): ByteArray {
        requireOtaLength(formattedLen)
        return command(COMMAND_PREFIX, "OTA", formattedLen)
    }

    /**
     * Inserts "WIFI" before the length. For example, "1024" gives "YJJ_BLE&OTA&WIFI&1024".
     */
    override fun buildWifiOtaStart(formattedLen: String): ByteArray {
        requireOtaLength(formattedLen)
        return command(COMMAND_PREFIX, "OTA", "WIFI", formattedLen)
    }

    override fun buildOtaOver(): ByteArray = command(COMMAND_PREFIX, "OT", "OVER")

    private fun requireOtaLength(value: String) {
        // Accepts 1 to 10 ASCII digits with a value above zero. "0000" fails and "0000001024"
        // passes. Ten digits always fit in a Long, so the fallback to 0 is not reached once the
        // digit check passes.
        require(value.length in 1..10 && value.all { it in '0'..'9' } && (value.toLongOrNull() ?: 0L) > 0L) {
            "MR20 OTA 长度必须为1至10位非零 ASCII 十进制数"
        }
    }
}
