/*
 * Encodes each device command as the UTF-8 bytes of '&'-joined fields that always begin with APP,
 * through one private joiner that every builder calls. No state is kept, so builders can be called
 * in any order, and each call returns a new array. The two reply strings are the unbind and reset
 * commands with MCU in place of APP.
 */
package com.ralsanix.ai.box.sdk.protocol

class DefaultDeviceProtocol : DeviceProtocol {
    /**
     * These equal the interface defaults, so overriding them here changes no value.
     */
    override val bleResetReply: String = "MCU&BLE&RESET"
    override val bleUnbindReply: String = "MCU&BLE&OFF"

    /**
     * No escaping is applied, so a part containing '&' adds extra field separators to the frame;
     * for example, ("APP", "LIST", "rec") gives the bytes of APP&LIST&rec.
     */
    private fun joinWithAmpersand(vararg parts: String): ByteArray {
        return parts.joinToString("&").toByteArray(Charsets.UTF_8)
    }

    override fun buildGetStatus(): ByteArray = joinWithAmpersand("APP", "STE")

    override fun buildQueryRecordingRuntime(): ByteArray = joinWithAmpersand("APP", "RT")

    override fun buildStartRecord(): ByteArray = joinWithAmpersand("APP", "STA")

    override fun buildStopRecord(): ByteArray = joinWithAmpersand("APP", "STO")

    override fun buildPauseRecord(): ByteArray = joinWithAmpersand("APP", "PAU")

    override fun buildResumeRecord(): ByteArray = joinWithAmpersand("APP", "RESU")

    override fun buildQuerySpace(): ByteArray = joinWithAmpersand("APP", "SPACE")

    override fun buildQueryBattery(): ByteArray = joinWithAmpersand("APP", "BAT")

    override fun buildQueryFirmware(): ByteArray = joinWithAmpersand("APP", "FW")

    /**
     * The timestamp is appended as given, without any format check, as the third field.
     */
    override fun buildSetTime(yyyymmddHHMMSS: String): ByteArray = joinWithAmpersand("APP", "T", yyyymmddHHMMSS)

    override fun buildListDirs(): ByteArray = joinWithAmpersand("APP", "LIST_DIRS")

    override fun buildListFiles(dir: String): ByteArray = joinWithAmpersand("APP", "LIST", dir)

    override fun buildRequestFile(dir: String, file: String): ByteArray = joinWithAmpersand("APP", "U", dir, file)

    override fun buildShutTransfer(): ByteArray = joinWithAmpersand("APP", "SHUT")

    override fun buildDeleteFile(dir: String, file: String): ByteArray = joinWithAmpersand("APP", "D", dir, file)

    override fun buildWifiOn(): ByteArray = joinWithAmpersand("APP", "WIFIO")

    override fun buildWifiOff(): ByteArray = joinWithAmpersand("APP", "WIFIC")

    /**
     * Shares the APP&WIFI prefix with buildWifiInfo and differs only by the trailing CH field.
     */
    override fun buildSyncWifiCredentials(): ByteArray = joinWithAmpersand("APP", "WIFI", "CH")

    override fun buildWifiInfo(): ByteArray = joinWithAmpersand("APP", "WIFI")

    override fun buildWifiState(): ByteArray = joinWithAmpersand("APP", "WIFIS")

    override fun buildWifiVersion(): ByteArray = joinWithAmpersand("APP", "WF")

    override fun buildSetUsbFileRead(enabled: Boolean): ByteArray {
        return joinWithAmpersand("APP", "USB", if (enabled) "1" else "0")
    }

    override fun buildGetRecMode(): ByteArray {
        return joinWithAmpersand("APP", "REC", "SECEN")
    }

    override fun buildBleUnbind(): ByteArray {
        return joinWithAmpersand("APP", "BLE", "OFF")
    }

    override fun buildBleReset(): ByteArray {
        return joinWithAmpersand("APP", "BLE", "RESET")
    }

    /**
     * Sends exactly the same bytes as buildBleReset.
     */
    override fun buildDeviceReset(): ByteArray = buildBleReset()

    override fun buildSetKey(key: String): ByteArray {
        return joinWithAmpersand("APP", "SK", key)
    }

    /**
     * Not declared in DeviceProtocol, so it can only be reached through a DefaultDeviceProtocol
     * reference and not through delegating adapters.
     */
    fun buildQueryPairingInfo(): ByteArray = joinWithAmpersand("APP", "INFO")

    override fun buildSwitchToWifiTransfer(): ByteArray = joinWithAmpersand("APP", "U", "WIFI")

    override fun buildMcuOtaStart(formattedLen: String): ByteArray {
        return joinWithAmpersand("APP", "OTA", formattedLen)
    }

    /**
     * Differs from the MCU form only by the extra WIFI field: APP&OTA&WIFI&<len> against
     * APP&OTA&<len>.
     */
    override fun buildWifiOtaStart(formattedLen: String): ByteArray = joinWithAmpersand("APP", "OTA", "WIFI", formattedLen)

    override fun buildOtaOver(): ByteArray = joinWithAmpersand("APP", "OT", "OVER")
}
