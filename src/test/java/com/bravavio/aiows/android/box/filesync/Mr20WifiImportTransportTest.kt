/*
 * Drives Mr20WifiImportTransport directly, with test implementations of its control link,
 * platform, socket, lifecycle, network gateway and diagnostics. A Recorder holds the state that
 * every Control shares across a reconnect: the session epoch, the ready flag, the listener the
 * transport installs, and each write logged with its epoch. The transfer starts on a prepared
 * hotspot link whose socket blocks on its first read. Once that read begins, the test drops the
 * control link through the installed listener and waits for the platform's released call. It then
 * checks that STE went out on the reconnected session and that the control_recovery_exit teardown
 * step reported SUCCESS once.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRuntimeStatus
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.log.TransferDiagnosticSink
import com.bravavio.aiows.android.common.log.TransferEvent
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.common.log.TransferResult
import com.bravavio.aiows.android.common.log.TransferStage
import com.ralsanix.ai.box.sdk.ble.BleClient
import java.net.Socket
import java.net.SocketException
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The MR20 Wi-Fi transport against a recorder stand-in on its control link and its hotspot
 * socket: a transfer handed a prepared hotspot link whose control link drops while the file is
 * received ends, and the recovery it runs on the reconnected control link confirms the device's
 * exit.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Mr20WifiImportTransportTest {

    /**
     * The same identity goes to the runtime lease request and to the import request.
     */
    private val identity = ImportTaskIdentity(1L, DeviceType.MR20, "C0:FF:EE:20:00:01", "task-1", 1)

    /** The recorder's one BLE client: it keeps its tap across a reconnect, which starts a new session. */
    private class Recorder {
        // Starts at 7, the request's catalogSessionEpoch. Reconnect makes it 8, and every write is
        // logged under the epoch current at that moment. Volatile because transport threads read
        // what the test thread writes.
        @Volatile var epoch = 7L
        // Read through platform.controlReady; the test clears it just before the disconnect, and
        // reconnect sets it again.
        @Volatile var ready = true
        // Set by the transport through setFileTransferTap; a reconnect keeps it, so one listener
        // serves both sessions.
        @Volatile var tap: BleClient.Listener? = null
        // Appended from transport threads while the test thread reads it, hence a concurrent list.
        val writes = CopyOnWriteArrayList<String>()
    }

    /** The control link as the platform hands it out; the recorder answers STE with 0. */
    private class Control(private val recorder: Recorder) : Mr20WifiControl {
        /**
         * Every Control built on the same Recorder returns the same token object.
         */
        override val token: Any get() = recorder
        override fun currentSessionEpoch() = recorder.epoch
        override suspend fun awaitAudioNotifyReady(timeoutMs: Long) = true
        override fun setFileTransferTap(listener: BleClient.Listener?) { recorder.tap = listener }
        /**
         * Logs the write, runs settled at once, and answers an exact STE write through the
         * listener; with no listener set, nothing is sent back. It never fails.
         */
        override fun write(bytes: ByteArray, settled: (() -> Unit)?): Boolean {
            val text = String(bytes)
            recorder.writes += "${recorder.epoch}:$text"
            settled?.invoke()
            if (text == "YJJ_BLE&STE") recorder.tap?.onCommandNotify("YJJ_DEV&STE&0".toByteArray())
            return true
        }
        /**
         * Nothing is logged when guard returns false; rejected is never called here.
         */
        override fun writeGuardedRetryable(bytes: ByteArray, guard: () -> Boolean, rejected: () -> Unit, submitted: () -> Unit): Boolean {
            if (!guard()) return false
            recorder.writes += "${recorder.epoch}:${String(bytes)}"
            submitted()
            return true
        }
    }

    /** The hotspot socket: it sends nothing and its read ends only when it is closed. */
    private class SilentSocket : Mr20WifiSocket {
        /**
         * Lets the test wait until the transport has started reading the file.
         */
        val reading = CountDownLatch(1)
        private val closed = CountDownLatch(1)
        override fun setReadTimeoutMs(timeoutMs: Int) = Unit
        override fun read(buffer: ByteArray): Int {
            reading.countDown()
            // The read can end only through close, and then it throws as a closed Java socket
            // does, so the transfer never sees any data.
            closed.await()
            throw SocketException("Socket closed")
        }
        /**
         * Closing more than once does no harm, since counting down a latch at zero does nothing.
         */
        override fun close() = closed.countDown()
    }

    @Test
    fun aControlLinkDroppedWhileTheFileIsReceivedIsRecoveredOnTheReconnectedLink() = runBlocking {
        val recorder = Recorder()
        // Completed by platform.released; the test waits on it after the disconnect.
        val released = CompletableDeferred<Unit>()
        // The control handed out by the platform; reconnect replaces it with a new Control on the
        // same Recorder.
        var current: Mr20WifiControl = Control(recorder)
        val platform = object : Mr20WifiPlatform {
            override fun control() = current
            override fun log(warning: Boolean, message: String) = Unit
            // The new epoch is the given one plus one: given 7, the Recorder moves to 8, which is
            // why the STE write is expected as "8:YJJ_BLE&STE".
            override suspend fun reconnect(mac: String, control: Mr20WifiControl, epoch: Long, timeoutMs: Long, admission: () -> Boolean): Mr20WifiControl {
                recorder.epoch = epoch + 1
                recorder.ready = true
                return Control(recorder).also { current = it }
            }
            override suspend fun invalidate(mac: String, control: Mr20WifiControl, epoch: Long) = true
            override fun nowMs() = System.currentTimeMillis()
            override fun runtimeStatus() = DeviceRuntimeStatus()
            override fun wakeDeletion() = Unit
            override fun busy(active: Boolean) = Unit
            override fun released() { released.complete(Unit) }
            override fun controlReady() = recorder.ready
            override suspend fun refreshVersions(identity: Mr20TransferIdentity, control: Mr20WifiControl, admitted: () -> Boolean) = true
            override fun connectionLostMessage() = "connection lost"
            // No continuity owner exists, while ownerCurrent, holdQueue and fileBoundary all
            // answer yes.
            override fun continuityOwner(identity: ImportTaskIdentity): Mr20WifiControlOwner? = null
            override suspend fun holdQueue(identity: ImportTaskIdentity) = true
            override suspend fun pauseForDeletion(identity: ImportTaskIdentity) = Unit
            override suspend fun fileBoundary(identity: ImportTaskIdentity) = true
            override fun ownerCurrent(identity: ImportTaskIdentity, owner: Mr20WifiControlOwner?, stable: Boolean) = true
            override fun permissionsReady() = true
        }
        val lifecycle = object : Mr20ImportLifecycle {
            override fun onStatus(status: FileSyncStatus) = Unit
            override suspend fun onStarted(file: ImportTaskFile, identity: ImportTaskIdentity) = true
            // Every commit and every open failure is reported as applied with no further changes.
            override suspend fun onCommitted(event: ImportedRecordingEvent) = ImportTaskApplyResult.Applied(null, emptySet())
            override suspend fun onFileOpenFailed(file: ImportTaskFile, identity: ImportTaskIdentity) = ImportTaskApplyResult.Applied(null, emptySet())
            override suspend fun onBatchFailed(identity: ImportTaskIdentity, reason: String) = Unit
        }
        val teardown = CopyOnWriteArrayList<Pair<Any?, TransferResult>>()
        val diagnostics = object : TransferDiagnosticSink {
            override fun emit(event: TransferEvent, context: TransferLogContext, stage: TransferStage, result: TransferResult, fields: Map<String, Any>, reasonCode: String?, exceptionClass: String?, recoverable: Boolean) {
                // Only teardown steps are kept, as pairs of the event's "step" field and its
                // result; every other event is dropped.
                if (event == TransferEvent.TEARDOWN_STEP) teardown += fields["step"] to result
            }
            override fun receiveProgress(context: TransferLogContext, local: Long, declared: Long, nowMs: Long, terminal: Boolean, result: TransferResult) = true
        }
        // The lease reads wall-clock time, and the test calls request for the identity before
        // ready.
        val runtime = DeviceImportRuntimeLease { System.currentTimeMillis() }
        runtime.request(identity)
        // The CPU lease reports itself held, and its acquire and release do nothing.
        runtime.ready(Any(), object : DeviceImportRuntimeLease.CpuLease {
            override val isHeld = true
            override fun acquire(timeoutMs: Long) = Unit
            override fun release() = Unit
        })
        val transport = Mr20WifiImportTransport(
            context = null,
            lifecycle = lifecycle,
            networkGateway = object : Mr20WifiNetworkGateway {
                // Every attempt to acquire a network answers Unavailable, so the file can only
                // come over the prepared link.
                override suspend fun acquire(credentials: Mr20WifiCredentials, onLost: () -> Unit) = Mr20WifiNetworkResult.Unavailable
            },
            diagnosticSink = diagnostics,
            platform = platform,
            runtime = runtime,
        )
        val socket = SilentSocket()
        val prepared = Mr20PreparedWifi(
            object : Mr20WifiNetworkLease {
                override fun bindSocket(socket: Socket) = Unit
                override fun close() = Unit
            },
            AtomicBoolean(false),
        ) {}
        // The silent socket becomes the prepared link's socket, so the transport reads the file
        // from it.
        prepared.adoptSocket(socket)
        val file = ImportTaskFile("2025-03-01", "r1", "2025-03-01 09-31-00", 1_740_821_460_000L, 60, 960L)
        // Writes into a fresh temporary directory. The ledger keeps nothing, and the gate reports
        // every identity as current.
        val sink = RecordingSink(
            Files.createTempDirectory("mr20-wifi").toFile(),
            object : ImportedRecordingLedger {
                override suspend fun record(recording: ImportedRecording) = Unit
            },
            object : ImportTaskIdentityGate {
                override suspend fun isCurrent(identity: ImportTaskIdentity) = true
            },
        )

        val started = transport.startFromPreparedWifi(
            DeviceFileImportRequest(identity, listOf(file), catalogSessionEpoch = 7L),
            sink,
            prepared,
        )
        // The transport must accept the request before the test waits on the socket read.
        assertEquals(DeviceImportStartResult.Accepted, started)
        // The file is requested and its socket read; then the control link drops.
        assertTrue("the file socket was read", socket.reading.await(60, TimeUnit.SECONDS))
        // ready is cleared before the disconnect, so any readiness check made after it finds the
        // link down until reconnect sets it again.
        recorder.ready = false
        // The `!!` fails the test if the transport never installed its listener.
        recorder.tap!!.onDisconnected()
        withTimeout(60_000L) { released.await() }

        // The "8:" prefix shows that STE was written after the reconnect, on the new session, not
        // on the dropped one.
        assertTrue("the reconnected session was asked for STE: ${recorder.writes}", "8:YJJ_BLE&STE" in recorder.writes)
        // control_recovery_exit must appear exactly once, with SUCCESS.
        assertEquals(listOf(TransferResult.SUCCESS), teardown.filter { it.first == "control_recovery_exit" }.map { it.second })
    }
}
