/*
 * Declares the command builders that a device codec must supply, each returning encoded frame
 * bytes. It also gives defaults for two reply strings and for one builder that throws unless
 * overridden. A top-level check tests text for the Wi-Fi credential shape without needing any
 * implementation.
 */
package com.ralsanix.ai.box.sdk.protocol

interface DeviceProtocol {
    /**
     * Implementations that do not override these still get the same strings that
     * DefaultDeviceProtocol sets.
     */
    val bleUnbindReply: String
        get() = "MCU&BLE&OFF"

    val bleResetReply: String
        get() = "MCU&BLE&RESET"

    fun buildGetStatus(): ByteArray
    fun buildQueryRecordingRuntime(): ByteArray
    fun buildStartRecord(): ByteArray
    fun buildStopRecord(): ByteArray
    fun buildPauseRecord(): ByteArray
    fun buildResumeRecord(): ByteArray
    fun buildQuerySpace(): ByteArray
    fun buildQueryBattery(): ByteArray
    fun buildQueryFirmware(): ByteArray
    fun buildSetTime(yyyymmddHHMMSS: String): ByteArray
    fun buildListDirs(): ByteArray
    fun buildListFiles(dir: String): ByteArray
    fun buildRequestFile(dir: String, file: String): ByteArray
    fun buildShutTransfer(): ByteArray
    fun buildDeleteFile(dir: String, file: String): ByteArray
    fun buildWifiOn(): ByteArray
    fun buildWifiOff(): ByteArray
    fun buildSwitchToWifiTransfer(): ByteArray
    fun buildWifiOtaStart(formattedLen: String): ByteArray
    fun buildSetUsbFileRead(enabled: Boolean): ByteArray
    fun buildGetRecMode(): ByteArray
    fun buildBleUnbind(): ByteArray
    fun buildBleReset(): ByteArray
    fun buildDeviceReset(): ByteArray
    fun buildSetKey(key: String): ByteArray
    /**
     * By default this throws UnsupportedOperationException, so callers of a codec that does not
     * override it must handle that exception.
     */
    fun buildSyncWifiCredentials(): ByteArray = throw UnsupportedOperationException("wifi credential repair unsupported")
    fun buildWifiInfo(): ByteArray
    fun buildWifiState(): ByteArray
    fun buildWifiVersion(): ByteArray
    fun buildMcuOtaStart(formattedLen: String): ByteArray
    fun buildOtaOver(): ByteArray
}

// Accepts "MCU&WIFI&<a>&<b>" where each value is printable ASCII, optionally padded with trailing NUL characters.
fun isStrictWifiCredentialEvidence(text: String): Boolean {
    // Exactly four fields are required, so a value containing '&', or a trailing '&', fails.
    val fields = text.split('&')
    return fields.size == 4 &&
        fields[0] == "MCU" &&
        fields[1] == "WIFI" &&
        fields.drop(2).all { field ->
            val secure = field.takeWhile { it != '\u0000' }
            // Everything after the first NUL must also be NUL: "ab" followed by two NULs passes,
            // "ab", NUL, "c" fails, and an empty value passes.
            secure.all { it.code in 32..126 } && field.drop(secure.length).all { it == '\u0000' }
        }
}
