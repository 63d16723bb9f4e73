/*
 * Declares a closed set of typed message values: data classes carry parsed fields, and data
 * objects are payload-free singletons. Because the hierarchy is sealed, a `when` over `McuMessage`
 * can cover every case without an `else` branch.
 */
package com.ralsanix.ai.box.sdk.protocol

sealed class McuMessage {
    data class Battery(val ratePercent: Int) : McuMessage()
    data class Status(val value: Int) : McuMessage()
    data class Firmware(val version: String) : McuMessage()
    data class Space(val freeMb: Int, val totalMb: Int) : McuMessage()
    data class FileListEnd(val count: Int) : McuMessage()
    data class StartFile(val fileName: String) : McuMessage()
    data object StopOk : McuMessage()
    data object KeySetOk : McuMessage()
    data object KeyVerifyOk : McuMessage()
    data object KeyVerifyErr : McuMessage()
    data object BleUnbindOk : McuMessage()
    data object BleResetOk : McuMessage()
    /**
     * `strictCredentialEvidence` is declared in the body, so it is left out of `equals`,
     * `hashCode`, `toString` and `copy`. A copied `WifiInfo` starts with `false` again, and two
     * values that differ only in this flag compare equal.
     */
    data class WifiInfo(val ssid: String, val pwd: String, val rawSegmentCount: Int = 0) : McuMessage() {
        /**
         * Only code in the same module can set this flag; other callers can only read it.
         */
        var strictCredentialEvidence: Boolean = false
            internal set
    }
    data object WifiOff : McuMessage()
    data object WifiOn : McuMessage()
    data class Dir(val name: String) : McuMessage()
    data class DirSum(val count: Int) : McuMessage()
    data class FileInfo(val dir: String, val fileName: String, val duration: Int) : McuMessage()
    data class RecMode(val mode: String) : McuMessage()
    /**
     * `elapsedSeconds` is a `Long`, while `FileInfo.duration` is an `Int`.
     */
    data class RecordingRuntime(val fileName: String, val elapsedSeconds: Long) : McuMessage()
    data object RecordingRuntimeIdle : McuMessage()
    data object DeleteOk : McuMessage()
    data object DeleteErr : McuMessage()
    data class UploadLen(val len: Long) : McuMessage()
    data object UploadOver : McuMessage()
    data object UploadErr : McuMessage()
    data class UsbFileReadState(val state: Int) : McuMessage()
    data object UsbFileReadRequest : McuMessage()
    data class WifiState(val state: Int) : McuMessage()
    data class WifiVersion(val version: String) : McuMessage()
    data object Shut : McuMessage()
    data class Error(val type: String) : McuMessage()
    data object SetTimeOk : McuMessage()
    data object PauseOk : McuMessage()
    data object ResumeOk : McuMessage()
    data object ResumeErr : McuMessage()
    data object SwitchToWifiTransfer : McuMessage()
    data object OtaReady : McuMessage()
    data object OtaFrameNext : McuMessage()
    data object OtaOverOk : McuMessage()
    data object OtaErr : McuMessage()
    data object WifiOtaErr : McuMessage()
    /**
     * Being a singleton, every `Unknown` equals every other, so it keeps no detail of its source.
     */
    data object Unknown : McuMessage()
}
