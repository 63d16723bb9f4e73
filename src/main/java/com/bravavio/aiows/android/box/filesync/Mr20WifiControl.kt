package com.bravavio.aiows.android.box.filesync

import com.ralsanix.ai.box.sdk.ble.BleClient

/**
 * The control-channel operations the Wi-Fi transfer path needs.
 */
internal interface Mr20WifiControl {
    fun currentSessionEpoch(): Long
    suspend fun awaitAudioNotifyReady(timeoutMs: Long): Boolean
    /**
     * Typed as Any, so it can be compared only by identity or equality.
     */
    val token: Any
    /**
     * The listener argument is ignored here, so this default clears any tap.
     */
    fun clearFileTransferTapIfOwned(listener: BleClient.Listener) {
        setFileTransferTap(null)
    }
    /** Installs the file-transfer listener tap, or clears it with `null`. */
    fun setFileTransferTap(listener: BleClient.Listener?)
    /** Best-effort write; [settled] is an optional completion callback. */
    fun write(bytes: ByteArray, settled: (() -> Unit)? = null): Boolean
    /**
     * Guarded control write that may be retried. [guard] decides whether the write
     * may go out, [rejected] fires when it is refused and [submitted] once it is accepted.
     */
    fun writeGuardedRetryable(
        bytes: ByteArray,
        guard: () -> Boolean,
        rejected: () -> Unit,
        submitted: () -> Unit,
    ): Boolean

    /** Non-retrying guarded write; unsupported by default and returns `false`. */
    fun writeGuardedOnce(
        bytes: ByteArray,
        guard: () -> Boolean,
        rejected: () -> Unit,
        submitted: () -> Unit,
    ): Boolean = false
}
