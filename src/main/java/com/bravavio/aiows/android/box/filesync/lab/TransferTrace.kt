/*
 * Process-wide trace hub. It holds a swappable owner provider and exposes a recorder from scopes
 * built over a lambda that reads the current owner. After install, it forwards BLE command writes
 * and notifies, sanitized to UTF-8 text, plus audio byte counts, into that recorder.
 */
package com.bravavio.aiows.android.box.filesync.lab

import com.ralsanix.ai.box.sdk.ble.BleWireObserver
import com.ralsanix.ai.box.sdk.protocol.BleProtocolLogSanitizer

object TransferTrace {
    /**
     * Volatile, so an owner provider set by install is visible to threads that read it through
     * scopes or isCurrent.
     */
    @Volatile
    private var owner: () -> Any? = { null }
    private val scopes = TransferTraceScopes { owner() }
    val recorder: TransferTraceRecorder get() = scopes.recorder()
    fun captureOwner(): Any? = owner()
    /**
     * A null key is never current, even when the owner provider returns null.
     */
    fun isCurrent(key: Any?): Boolean = key != null && key == owner()

    /** Sets the trace owner and routes BLE wire traffic into the recorder, with command payloads sanitized. */
    fun install(ownerProvider: () -> Any?) {
        owner = ownerProvider
        BleWireObserver.current = object : BleWireObserver {
            override fun onCommandWritten(bytes: ByteArray) =
                recorder.commandOut(BleProtocolLogSanitizer.sanitize(bytes).text.toByteArray(Charsets.UTF_8))
            override fun onCommandNotify(bytes: ByteArray) =
                recorder.commandIn(BleProtocolLogSanitizer.sanitize(bytes).text.toByteArray(Charsets.UTF_8))
            override fun onAudioNotify(byteCount: Int) = recorder.bleBytes(byteCount)
        }
    }
}
