/*
 * Runs BLE control sessions one at a time under a single mutex. withTap installs a catalog tap
 * that turns command notifications, disconnects, errors and failed writes into Signals on a
 * channel. It runs the block with that channel, then removes the tap and closes the channel.
 * withCatalogSlot takes the same lock without a tap. A leased session also raises
 * cellularConfigActive and notifies the device manager when it is released.
 */
package com.bravavio.aiows.android.box.device

import android.bluetooth.BluetoothGatt

import com.ralsanix.ai.box.sdk.ble.BleClient

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object BleControlSession {

    /**
     * Both entry points lock this mutex. It is not reentrant, so calling either one from inside a
     * block would suspend forever.
     */
    private val slot = Mutex()

    /**
     * Volatile lets readers outside the lock see the value written inside it.
     */
    @Volatile
    var cellularConfigActive: Boolean = false
        private set

    sealed interface Signal {
        data class Notify(val text: String) : Signal
        data object Failed : Signal
    }

    suspend fun <T> withTap(
        ble: BleClient,
        forwardRecordingControl: Boolean = true,
        leaseChannel: Boolean = false,
        onFrame: (String) -> Unit = {},
        onOpened: (Channel<Signal>) -> Unit = {},
        block: suspend (Channel<Signal>) -> T,
    ): T = slot.withLock {
        // With unlimited capacity, trySend from the callbacks never drops a signal while the
        // channel is open.
        val frames = Channel<Signal>(capacity = Channel.UNLIMITED)
        ble.setCatalogTap(
            object : BleClient.Listener {
                // Both disconnect paths end the session with Failed.
                override fun onDisconnectedWithReason(reason: String) {
                    frames.trySend(Signal.Failed)
                }

                override fun onDisconnected() {
                    frames.trySend(Signal.Failed)
                }

                override fun onCommandNotify(payload: ByteArray) {
                    // Frames are NUL-padded; keep only the text before the first NUL.
                    val text = payload.toString(Charsets.UTF_8).substringBefore('\u0000')
                    onFrame(text)
                    frames.trySend(Signal.Notify(text))
                }

                override fun onWriteComplete(success: Boolean) {
                    // Only failed writes are reported; successful ones send nothing.
                    if (!success) frames.trySend(Signal.Failed)
                }

                override fun onError(error: String) {
                    frames.trySend(Signal.Failed)
                }

                // Audio and connection events are ignored by this tap.
                override fun onAudioNotify(payload: ByteArray) {}

                override fun onConnected(gatt: BluetoothGatt) {}

                override fun onServicesReady() {}
            },
            forwardRecordingControl = forwardRecordingControl,
        )
        // The flag is raised after the tap is installed and before onOpened sees the channel.
        if (leaseChannel) cellularConfigActive = true
        onOpened(frames)
        // The finally block also runs on an exception or cancellation. The tap is cleared before
        // the channel is closed, and the lease is dropped last.
        try {
            block(frames)
        } finally {
            ble.setCatalogTap(null)
            frames.close()
            if (leaseChannel) {
                cellularConfigActive = false
                // If no manager instance exists, no release notice is sent.
                BleDeviceManager.peekInstance()?.onControlChannelReleased()
            }
        }
    }

    /**
     * This holds the same lock, so it never overlaps a tap session.
     */
    suspend fun withCatalogSlot(block: suspend () -> Boolean): Boolean = slot.withLock { block() }
}
