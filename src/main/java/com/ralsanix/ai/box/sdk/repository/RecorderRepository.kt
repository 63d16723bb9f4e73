/*
 * Sends recorder commands over BLE and passes device messages on to subscribers. Each command
 * method asks DefaultDeviceProtocol for the command bytes, logs them, then hands them to
 * BleClient.write. None of these methods reads a reply, so answers arrive as McuMessage values
 * passed to emitEvent and observed through events. Only shutTransfer, wifiOff, wifiState and
 * wifiStateGuarded return the write result, and the first three also forward an optional callback
 * to the write.
 */
package com.ralsanix.ai.box.sdk.repository

import android.bluetooth.BluetoothDevice
import android.util.Log

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.protocol.BleProtocolLogSanitizer
import com.ralsanix.ai.box.sdk.protocol.DefaultDeviceProtocol
import com.ralsanix.ai.box.sdk.protocol.McuMessage

import kotlin.text.Charsets

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class RecorderRepository(private val ble: BleClient) {
    private val protocol = DefaultDeviceProtocol()

    /**
     * The flow has no replay and 64 extra buffer slots. tryEmit succeeds without suspending until
     * 64 messages are waiting for a slow subscriber; after that, the default SUSPEND overflow
     * makes tryEmit return false. With no subscriber at all, a message is accepted and then lost.
     */
    private val _events = MutableSharedFlow<McuMessage>(extraBufferCapacity = 64)
    val events: SharedFlow<McuMessage> = _events.asSharedFlow()

    /**
     * Connection handling is passed straight to BleClient, and these methods return whatever
     * BleClient returns.
     */
    fun connect(device: BluetoothDevice) = ble.connect(device)
    fun disconnect() = ble.disconnect()

    fun emitEvent(message: McuMessage) {
        // The Boolean from tryEmit is ignored, so a message rejected by a full buffer is dropped
        // without notice.
        _events.tryEmit(message)
    }

    fun getStatus() {
        val command = protocol.buildGetStatus()
        // Commands without caller-supplied names are logged as their whole UTF-8 text, while the
        // dir/file commands below log through safeCommand instead.
        Log.d("RecorderRepository", "发送查询状态指令: ${command.toString(Charsets.UTF_8)}")
        ble.write(command)
    }
    
    fun startRecord() {
        val command = protocol.buildStartRecord()
        Log.d("RecorderRepository", "发送开始录音指令: ${command.toString(Charsets.UTF_8)}")
        ble.write(command)
    }
    
    fun stopRecord() {
        val command = protocol.buildStopRecord()
        Log.d("RecorderRepository", "发送停止录音指令: ${command.toString(Charsets.UTF_8)}")
        ble.write(command)
    }

    fun querySpace() {
        val command = protocol.buildQuerySpace()
        Log.d("RecorderRepository", "发送查询容量指令: ${command.toString(Charsets.UTF_8)}")
        ble.write(command)
    }

    fun queryBattery() {
        val command = protocol.buildQueryBattery()
        Log.d("RecorderRepository", "发送查询电量指令: ${command.toString(Charsets.UTF_8)}")
        ble.write(command)
    }

    fun queryFirmware() {
        val command = protocol.buildQueryFirmware()
        Log.d("RecorderRepository", "发送查询固件指令: ${command.toString(Charsets.UTF_8)}")
        ble.write(command)
    }

    fun setTime(ts: String) {
        val command = protocol.buildSetTime(ts)
        Log.d("RecorderRepository", "发送设置时间指令: ${command.toString(Charsets.UTF_8)}")
        ble.write(command)
    }

    fun listDirs() {
        val command = protocol.buildListDirs()
        Log.d("RecorderRepository", "发送获取目录列表指令: ${command.toString(Charsets.UTF_8)}")
        ble.write(command)
    }

    fun listFiles(dir: String) {
        val command = protocol.buildListFiles(dir)
        // Only the log line is sanitized; the bytes written still carry the real directory name.
        Log.d("RecorderRepository", "发送获取文件列表指令: ${command.safeCommand()}")
        ble.write(command)
    }

    fun requestFile(dir: String, file: String) {
        val command = protocol.buildRequestFile(dir, file)
        Log.d("RecorderRepository", "发送请求文件指令: ${command.safeCommand()}")
        ble.write(command)
    }

    /**
     * Returns the Boolean from BleClient.write and passes onWritten through, null by default, for
     * callers that must act after the cancel command has been written.
     */
    fun shutTransfer(onWritten: (() -> Unit)? = null): Boolean {
        val command = protocol.buildShutTransfer()
        Log.d("RecorderRepository", "发送取消传输指令: ${command.toString(Charsets.UTF_8)}")
        return ble.write(command, onWritten)
    }

    fun deleteFile(dir: String, file: String) {
        val command = protocol.buildDeleteFile(dir, file)
        Log.d("RecorderRepository", "发送删除文件指令: ${command.safeCommand()}")
        ble.write(command)
    }

    fun wifiOn() {
        val command = protocol.buildWifiOn()
        Log.d("RecorderRepository", "发送WiFi开启指令: ${command.toString(Charsets.UTF_8)}")
        ble.write(command)
    }

    /**
     * Decoding as UTF-8 and re-encoding means malformed byte sequences reach the sanitizer as
     * replacement characters; only the sanitizer's text result is used.
     */
    private fun ByteArray.safeCommand(): String =
        BleProtocolLogSanitizer.sanitize(toString(Charsets.UTF_8).toByteArray(Charsets.UTF_8)).text

    fun wifiOff(onWritten: (() -> Unit)? = null): Boolean {
        val command = protocol.buildWifiOff()
        Log.d("RecorderRepository", "发送WiFi关闭指令: ${command.toString(Charsets.UTF_8)}")
        return ble.write(command, onWritten)
    }

    fun wifiInfo() {
        val command = protocol.buildWifiInfo()
        Log.d("RecorderRepository", "发送WiFi信息指令: ${command.toString(Charsets.UTF_8)}")
        ble.write(command)
    }

    /**
     * 查询 WiFi 状态;由 [admitted] 决定本次写入是否放行。
     */
    fun wifiStateGuarded(admitted: () -> Boolean): Boolean =
        ble.writeGuarded(protocol.buildWifiState(), admitted) {}

    /**
     * Sends the same command as wifiStateGuarded, but it is logged, has no admission check and
     * passes the caller's optional callback.
     */
    fun wifiState(onWritten: (() -> Unit)? = null): Boolean {
        val command = protocol.buildWifiState()
        Log.d("RecorderRepository", "发送WiFi状态指令: ${command.toString(Charsets.UTF_8)}")
        return ble.write(command, onWritten)
    }

    fun wifiVersion() {
        val command = protocol.buildWifiVersion()
        Log.d("RecorderRepository", "发送WiFi版本指令: ${command.toString(Charsets.UTF_8)}")
        ble.write(command)
    }
    
    fun setUsbFileRead(enabled: Boolean) {
        val command = protocol.buildSetUsbFileRead(enabled)
        Log.d("RecorderRepository", "发送Type-C文件读取开关指令: ${command.toString(Charsets.UTF_8)}")
        ble.write(command)
    }

    fun getRecMode() {
        val command = protocol.buildGetRecMode()
        Log.d("RecorderRepository", "发送获取录音模式指令: ${command.toString(Charsets.UTF_8)}")
        ble.write(command)
    }

    fun bleUnbind() {
        val command = protocol.buildBleUnbind()
        // Logged under the BLE_COMMUNICATION tag, not RecorderRepository, so a log filter on the
        // class tag misses it.
        Log.d("BLE_COMMUNICATION", "发送BLE解绑指令: ${command.toString(Charsets.UTF_8)}")
        ble.write(command)
    }

    fun switchToWifiTransfer() {
        val command = protocol.buildSwitchToWifiTransfer()
        Log.d("RecorderRepository", "发送切换到WiFi传输指令: ${command.toString(Charsets.UTF_8)}")
        ble.write(command)
    }

    fun mcuOtaStart(len6: String) {
        val command = protocol.buildMcuOtaStart(len6)
        Log.d("RecorderRepository", "发送MCU OTA开始指令: ${command.toString(Charsets.UTF_8)}")
        ble.write(command)
    }

    fun otaOver() {
        val command = protocol.buildOtaOver()
        Log.d("RecorderRepository", "发送OTA完成指令: ${command.toString(Charsets.UTF_8)}")
        ble.write(command)
    }
}
