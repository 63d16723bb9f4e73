/*
 * Deletes files on a BLE device only after confirming the device is idle and reports a status
 * value of zero, then reports what the device answered. Each preflight or send opens a signal tap
 * through BleControlSession, and every frame seen there also feeds a DeviceDeletionStorageGuard.
 * gate merges the caller's gate with the guard's block and any block found during send, and the
 * wait loops poll it to stop early. beginTarget clears that per-target state and should run before
 * work on a new target.
 */
package com.bravavio.aiows.android.box.filesync

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.protocol.DeviceProtocol
import com.bravavio.aiows.android.box.device.BleControlSession
import com.bravavio.aiows.android.box.device.DeviceProfileRegistry
import com.bravavio.aiows.android.box.device.DeviceType
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

class BleDeviceDeletionPort(
    private val ble: BleClient,
    private val expectedScope: DeviceDeletionSendScope,
    private val currentGate: (DeviceDeletionTarget?) -> DeviceDeletionSendGate,
    private val permitsQueuedWrite: (DeviceDeletionTarget) -> Boolean,
    private val enumerate: suspend (DeviceDeletionTarget) -> DeviceDeletionCatalogEvidence?,
) : DeviceDeletionPort {
    /**
     * requireNotNull makes construction throw when no profile with a protocol is registered for
     * the device type.
     */
    private val protocol: DeviceProtocol =
        requireNotNull(DeviceProfileRegistry.profileFor(expectedScope.deviceType)?.protocol)
    /**
     * One prefix serves the status reply, the delete replies and the storage guard, e.g. "MCU&D"
     * or "YJJ_DEV&D&ERR".
     */
    private val responsePrefix = if (expectedScope.deviceType == DeviceType.MR20) {
        "YJJ_DEV"
    } else {
        "MCU"
    }
    private val storageGuard = DeviceDeletionStorageGuard(responsePrefix)
    /**
     * Target the external gate is evaluated for; set by beginTarget and again by send.
     */
    private var sendTarget: DeviceDeletionTarget? = null
    private var activeSignals: Channel<BleControlSession.Signal>? = null
    /**
     * Block found by the storage check inside send; it keeps showing up in gate() until
     * beginTarget clears it.
     */
    private var lateBlock: DeviceDeletionBlock? = null

    override fun beginTarget(target: DeviceDeletionTarget) {
        sendTarget = target
        lateBlock = null
        storageGuard.reset()
    }

    override fun gate(): DeviceDeletionSendGate {
        val gate = currentGate(sendTarget)
        if (gate.scope != expectedScope) {
            // A scope mismatch always wins, whatever block the caller's gate carried.
            return gate.copy(block = DeviceDeletionBlock.IDENTITY)
        }
        // The first non-null block wins: caller's block, then the storage guard's, then lateBlock.
        return gate.copy(block = gate.block ?: storageGuard.block ?: lateBlock)
    }

    override suspend fun catalog(target: DeviceDeletionTarget): DeviceDeletionCatalogEvidence? {
        return if (gate().block == null) enumerate(target) else null
    }

    override suspend fun preflight(): DeviceDeletionBlock? {
        // Reusing an open tap's channel avoids opening a second tap while a send is running.
        val active = activeSignals
        return if (active != null) {
            verifyStorage(active)
        } else {
            withTap { signals -> verifyStorage(signals) }
        }
    }

    override suspend fun send(
        target: DeviceDeletionTarget,
        authorize: suspend (() -> Boolean) -> Boolean,
    ): DeviceDeletionReceipt = withTap { signals ->
        sendTarget = target
        // The check runs inside the send's own tap, and its result is kept so later gate() calls
        // still see it.
        lateBlock = verifyStorage(signals)
        if (lateBlock != null) return@withTap DeviceDeletionReceipt.NOT_SENT
        val frame = protocol.buildDeleteFile(target.directory, target.wireName)
        // Cleared once this send finishes so a queued write can no longer go out.
        val active = AtomicBoolean(true)
        try {
            // authorize decides whether the write runs. The write's condition combines the active
            // flag, storage guard, gate and queued-write permission. Its failure callback pushes
            // Failed into the tap, so the wait below ends as UNKNOWN.
            if (!authorize {
                    ble.writeGuarded(
                        frame,
                        {
                            active.get() &&
                                storageGuard.permitsWrite() &&
                                gate().block == null &&
                                permitsQueuedWrite(target)
                        },
                        { signals.trySend(BleControlSession.Signal.Failed) },
                    )
                }) {
                return@withTap DeviceDeletionReceipt.NOT_SENT
            }
            // Notifications other than the two replies are skipped. A block appearing while
            // receive is suspended is only noticed after the next signal or the timeout.
            withTimeoutOrNull(RESPONSE_TIMEOUT_MS) {
                while (true) {
                    if (gate().block != null) return@withTimeoutOrNull DeviceDeletionReceipt.UNKNOWN
                    when (val signal = signals.receive()) {
                        BleControlSession.Signal.Failed -> {
                            return@withTimeoutOrNull DeviceDeletionReceipt.UNKNOWN
                        }
                        is BleControlSession.Signal.Notify -> when (signal.text) {
                            "$responsePrefix&D" -> return@withTimeoutOrNull DeviceDeletionReceipt.ACKNOWLEDGED
                            "$responsePrefix&D&ERR" -> return@withTimeoutOrNull DeviceDeletionReceipt.REJECTED
                        }
                    }
                }
                @Suppress("UNREACHABLE_CODE")
                DeviceDeletionReceipt.UNKNOWN
            } ?: DeviceDeletionReceipt.UNKNOWN
        } finally {
            // Runs on every exit path, including timeout and exceptions, so the write condition
            // turns false.
            active.set(false)
        }
    }

    private suspend fun verifyStorage(signals: Channel<BleControlSession.Signal>): DeviceDeletionBlock? {
        gate().block?.let { return it }
        // Waiting for quiet consumes pending notifications, so earlier frames are not read as the
        // status reply.
        if (!awaitQuiet(signals)) return DeviceDeletionBlock.CATALOG
        if (!ble.write(protocol.buildGetStatus())) return DeviceDeletionBlock.OFFLINE
        val value = awaitValue(signals, "${responsePrefix}&STE&")
        // A missing value from timeout, failure or block also counts as RECORDING.
        if (value != "0") return DeviceDeletionBlock.RECORDING
        storageGuard.markVerified()
        // The gate is read again because markVerified or frames seen meanwhile can change the
        // guard's block.
        return gate().block
    }

    private suspend fun awaitValue(signals: Channel<BleControlSession.Signal>, prefix: String): String? =
        withTimeoutOrNull(RESPONSE_TIMEOUT_MS) {
            while (true) {
                if (gate().block != null) return@withTimeoutOrNull null
                when (val signal = signals.receive()) {
                    BleControlSession.Signal.Failed -> return@withTimeoutOrNull null
                    is BleControlSession.Signal.Notify -> {
                        if (signal.text.startsWith(prefix)) {
                            // Returns the remainder after the prefix, e.g. "MCU&STE&0" with prefix
                            // "MCU&STE&" gives "0".
                            return@withTimeoutOrNull signal.text.removePrefix(prefix)
                        }
                    }
                }
            }
            @Suppress("UNREACHABLE_CODE")
            null
        }

    // True once no signal arrives for QUIET_MS; false on failure, a block or the overall timeout.
    private suspend fun awaitQuiet(signals: Channel<BleControlSession.Signal>): Boolean =
        withTimeoutOrNull(RESPONSE_TIMEOUT_MS) {
            while (true) {
                if (gate().block != null) return@withTimeoutOrNull false
                // Each Notify restarts the quiet window, so a steady stream of signals runs until
                // the overall timeout and yields false.
                when (withTimeoutOrNull(QUIET_MS) { signals.receive() }) {
                    null -> return@withTimeoutOrNull true
                    BleControlSession.Signal.Failed -> return@withTimeoutOrNull false
                    is BleControlSession.Signal.Notify -> Unit
                }
            }
            @Suppress("UNREACHABLE_CODE")
            false
        } == true

    private suspend fun <T> withTap(block: suspend (Channel<BleControlSession.Signal>) -> T): T =
        BleControlSession.withTap(
            ble = ble,
            onFrame = storageGuard::observe,
            onOpened = { signals -> activeSignals = signals },
        ) { signals ->
            try {
                block(signals)
            } finally {
                // The identity check clears the field only if it still points to this tap's
                // channel.
                if (activeSignals === signals) activeSignals = null
            }
        }

    private companion object {
        /**
         * Cap for each single wait; a storage check can take up to two of them, quiet plus status
         * value.
         */
        private const val RESPONSE_TIMEOUT_MS = 5_000L
        private const val QUIET_MS = 500L
    }
}
