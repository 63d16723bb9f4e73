/*
 * Runs an MR20 BLE file import as at most one session per transport, claimed in the `active` slot
 * under `activeLock`. `start` checks the request against the control session that is live now and
 * waits for audio notifications to be ready. It then claims the slot and launches `runTransfer` on
 * `scope`. BLE listener callbacks go as identity-tagged `WireEvent`s into an unlimited channel.
 * `receiveFile` reads that channel through a fresh state machine per file, appending payloads to a
 * sink part and committing it. `cancel` sets a flag, queues a `Cancel` event and waits for the
 * job. The top-level helpers build the device request strings and a Wi-Fi upgrade request.
 */
package com.bravavio.aiows.android.box.filesync

import android.bluetooth.BluetoothGatt
import android.content.Context
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceType
import com.ralsanix.ai.box.sdk.ble.BleClient
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Contract for routing notifications: `replaceSink` installs a callback, or removes it when given
 * null, and reports the outcome as a Boolean. `drain` hands pending notifications to
 * `emitNotification` and also returns a Boolean. `rollbackCandidate` suspends and returns nothing.
 */
interface Mr20BleNotificationDrainer {
    /** True only when this failed transfer had no reassembly carry-over left below MTU. */
    val canReleaseAfterTransferFailure: Boolean
    fun replaceSink(onNotification: ((ByteArray) -> Unit)?): Boolean
    suspend fun drain(emitNotification: (ByteArray) -> Unit): Boolean
    suspend fun rollbackCandidate()
}

/**
 * Awaits only the callback that cloneForAttempt snapshotted for this successful transfer.
 * Returns false on timeout or when the transport cannot prove usefulness ordering; lifecycle
 * maintenance calls this after a normal transfer but never blocks the transfer result on it.
 */
interface Mr20BleUsefulnessCompletionWaiter {
    suspend fun awaitCurrentSinkCompletion(timeoutMillis: Long): Boolean
}

/**
 * `RECEIPT_UNKNOWN`, which `cancel` returns when the session's job did not finish within 15 s,
 * does not release the task. Only a confirmed stop, or having no transfer to stop, does.
 */
val Mr20CancelResult.canReleaseStoppedTask: Boolean
    get() = this == Mr20CancelResult.CONFIRMED || this == Mr20CancelResult.NO_ACTIVE_TRANSFER

/** True when the device answered with the Wi-Fi preparation prefix, ignoring trailing NUL/CR/LF. */
fun isMr20WifiPreparationReply(payload: ByteArray): Boolean =
    String(payload, Charsets.US_ASCII).trimEnd('\u0000', '\r', '\n').startsWith("YJJ_DEV&WIFI")

/** Builds the BLE file request; the offset is appended only when resuming past the start. */
fun buildMr20BleFileRequest(directory: String, fileName: String, offsetBytes: Long): String {
    // A negative offset throws IllegalArgumentException before any string is built.
    require(offsetBytes >= 0L)
    // For example, dir "rec", file "a.wav" and offset 0 give "YJJ_BLE&U&rec&a.wav". Offset 4096
    // gives "YJJ_BLE&U&rec&a.wav&4096". Directory and name are inserted as they are.
    val request = "YJJ_BLE&U&$directory&$fileName"
    if (offsetBytes == 0L) {
        return request
    }
    return "$request&$offsetBytes"
}

/** Returns the remaining files from the current index for a Wi-Fi upgrade, or null when none remain. */
fun buildMr20WifiUpgradeRequest(
    request: DeviceFileImportRequest,
    currentFileIndex: Int,
    currentSessionEpoch: Long,
): DeviceFileImportRequest? {
    // With 5 files and index 2, the last 3 remain. An index at or past the size leaves an empty
    // list, so the function returns null. A negative index makes `drop` throw.
    val remaining = request.files.drop(currentFileIndex)
    if (remaining.isEmpty()) {
        return null
    }
    // `copy` keeps every other field of the request, such as identity and admission, and replaces
    // only the file list and epoch. This ties the upgrade to the session that is current.
    return request.copy(files = remaining, catalogSessionEpoch = currentSessionEpoch)
}

/** Rolls back the candidate, then always stops and drains the stream, rethrowing any rollback failure. */
suspend fun rollbackBleCandidateBeforeStreamStop(
    rollbackCandidate: suspend () -> Unit,
    stopAndDrain: suspend () -> Boolean,
): Boolean {
    // Rollback runs first. If it throws, `stopAndDrain` still runs and its Boolean is dropped
    // before the rethrow. If `stopAndDrain` itself throws there, that exception replaces the
    // rollback one. Catching Throwable includes coroutine cancellation.
    try {
        rollbackCandidate()
    } catch (e: Throwable) {
        stopAndDrain()
        throw e
    }
    return stopAndDrain()
}

/**
 * The MR20's BLE file import: for each file of the request it asks the device with
 * "YJJ_BLE&U&dir&file", takes the declared length ("YJJ_DEV&U&LEN"), the bytes on the a1 audio
 * notifications and the end ("YJJ_DEV&OFF") through a [Mr20SingleFileTransferStateMachine], and
 * commits the received file through the [RecordingSink]; the task hears each step through
 * [lifecycle]. One import session runs at a time.
 */
internal class Mr20BleImportTransport(
    context: Context,
    private val lifecycle: Mr20ImportLifecycle,
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val managerProvider: () -> BleDeviceManager = {
        BleDeviceManager.getInstance(context.applicationContext)
    },
) : Mr20ControllableImportTransport {
    // Guards both `active` and `hotspotFailed`, so every read and write of either is wrapped in
    // `synchronized(activeLock)`.
    private val activeLock = Any()

    // Guarded by activeLock; the one import session this transport runs, or null when idle.
    private var active: ActiveSession? = null

    // Only added to in this class, so a failed attempt stays recorded for the transport's
    // lifetime.
    private val hotspotFailed = mutableSetOf<ImportTaskIdentity>()

    override suspend fun start(
        request: DeviceFileImportRequest,
        sink: RecordingSink,
    ): DeviceImportStartResult {
        // Rejects any device that is not an MR20, a missing catalog epoch, an empty file list, or
        // any file with a blank dir or name. This happens before the BLE manager is touched.
        if (request.identity.deviceType != DeviceType.MR20 || request.catalogSessionEpoch == null ||
            request.files.isEmpty() || request.files.any { it.dir.isBlank() || it.name.isBlank() }
        ) return DeviceImportStartResult.Rejected("MR20 BLE request is invalid")
        val manager = managerProvider()
        val client = manager.bleClient ?: return DeviceImportStartResult.Rejected("MR20 BleClient unavailable")
        // The file list must come from the control session that is live now.
        if (client.currentSessionEpoch() != request.catalogSessionEpoch || !manager.isControlLinkReady()) {
            return DeviceImportStartResult.Rejected("MR20 active device/session gate is closed")
        }
        // Waits up to 5 s before the slot is claimed. Two concurrent starts can both wait here,
        // and the later one is then rejected when it claims.
        if (!client.awaitAudioNotifyReady(5000L)) return DeviceImportStartResult.Rejected("MR20 a1 notify is not ready")
        val session = ActiveSession(request, sink, client, Mr20TransferIdentity(request.identity, client.currentSessionEpoch()))
        // The check and the assignment share one lock, so only one session can take the slot.
        synchronized(activeLock) {
            if (active != null) return DeviceImportStartResult.Rejected("another MR20 BLE transfer is active")
            active = session
        }
        // `job` is assigned only after `launch` returns. A `cancel` that arrives before that sees
        // a null job, so its timed block yields null and the result is `RECEIPT_UNKNOWN`.
        session.job = scope.launch {
            try {
                session.runTransfer()
            } finally {
                // The identity check keeps a finished session from clearing a newer one. The
                // control channel is released whether the transfer returned or threw.
                synchronized(activeLock) { if (active === session) active = null }
                manager.onControlChannelReleased()
            }
        }
        return DeviceImportStartResult.Accepted
    }

    override suspend fun cancel(identity: ImportTaskIdentity): Mr20CancelResult {
        val session = synchronized(activeLock) { active?.takeIf { it.transferIdentity.task.sameAttempt(identity) } }
            ?: return Mr20CancelResult.NO_ACTIVE_TRANSFER
        // The flag is set before the event is queued. This lets `runTransfer` see the cancel at
        // its next file check, or when a `TransferFailure` arrives, even if the `Cancel` event is
        // never read.
        session.cancellationRequested.set(true)
        session.events.trySend(WireEvent.Cancel(session.transferIdentity))
        // `join` returns Unit, which is non-null, so CONFIRMED means the job finished within 15 s.
        // A timeout yields null and RECEIPT_UNKNOWN.
        return if (withTimeoutOrNull(15_000L) { session.job?.join() } != null) {
            Mr20CancelResult.CONFIRMED
        } else {
            Mr20CancelResult.RECEIPT_UNKNOWN
        }
    }

    override fun hasActiveTransfer(identity: ImportTaskIdentity): Boolean =
        synchronized(activeLock) { active?.transferIdentity?.task?.sameAttempt(identity) == true }

    override fun hasAnyActiveTransfer(): Boolean = synchronized(activeLock) { active != null }

    override fun markHotspotFailed(identity: ImportTaskIdentity) {
        synchronized(activeLock) { hotspotFailed += identity }
    }

    // Admitted only when no recorded hotspot failure is the same attempt as this identity.
    override fun automaticHotspotAdmitted(identity: ImportTaskIdentity): Boolean =
        synchronized(activeLock) { hotspotFailed.none { it.sameAttempt(identity) } }

    // Every event carries the session's transfer identity, so the state machine can check that
    // events belong to this transfer.
    sealed interface WireEvent {
        data class Control(val identity: Mr20TransferIdentity, val payload: ByteArray) : WireEvent
        data class Binary(val identity: Mr20TransferIdentity, val payload: ByteArray) : WireEvent
        data class WriteCompleted(val identity: Mr20TransferIdentity, val success: Boolean) : WireEvent
        data class Disconnected(val identity: Mr20TransferIdentity, val reason: String) : WireEvent
        data class Cancel(val identity: Mr20TransferIdentity) : WireEvent
    }

    // Both exceptions extend IOException but are caught separately in `runTransfer`.
    // `CancelRequested` leads to the SHUT exchange. `TransferFailure` does too, but only when the
    // cancel flag is set; otherwise it reports a batch failure.
    class TransferFailure(message: String) : IOException(message)

    class CancelRequested : IOException("MR20 BLE import cancelled")

    inner class ActiveSession(
        val request: DeviceFileImportRequest,
        val sink: RecordingSink,
        private val client: BleClient,
        val transferIdentity: Mr20TransferIdentity,
    ) {
        // Unlimited, so the BLE callbacks never drop a frame while the session is busy.
        val events = Channel<WireEvent>(Channel.UNLIMITED)
        /**
         * Written by `cancel` from another coroutine, so it is atomic.
         */
        val cancellationRequested = AtomicBoolean(false)
        var job: Job? = null

        /**
         * Disconnect and error callbacks all become `Disconnected` events. `onDisconnected` uses
         * the reason "disconnected", and `onError` passes the error text as the reason.
         */
        private val tap = object : BleClient.Listener {
            override fun onCommandNotify(payload: ByteArray) { events.trySend(WireEvent.Control(transferIdentity, payload)) }
            override fun onAudioNotify(payload: ByteArray) { events.trySend(WireEvent.Binary(transferIdentity, payload)) }
            override fun onWriteComplete(success: Boolean) { events.trySend(WireEvent.WriteCompleted(transferIdentity, success)) }
            override fun onDisconnectedWithReason(reason: String) { events.trySend(WireEvent.Disconnected(transferIdentity, reason)) }
            override fun onDisconnected() = onDisconnectedWithReason("disconnected")
            override fun onError(error: String) = onDisconnectedWithReason(error)
            override fun onConnected(gatt: BluetoothGatt) = Unit
            override fun onServicesReady() = Unit
        }

        suspend fun receiveEvent(): WireEvent = events.receive()

        fun throwIfCancellationRequested() {
            if (cancellationRequested.get()) throw CancelRequested()
        }

        suspend fun runTransfer() {
            val identity = request.identity
            // The tap is installed before the first request is written, so no reply is missed. It
            // is removed in `finally` only if this session still owns it.
            client.setFileTransferTap(tap)
            try {
                for ((index, file) in request.files.withIndex()) {
                    throwIfCancellationRequested()
                    // A null admission sets no gate. Only an explicit false stops the batch.
                    if (request.admission?.canSend() == false) throw TransferFailure("import admission changed")
                    // The index passed is the number of files already handled before this one.
                    lifecycle.onStatus(
                        FileSyncStatus(
                            DeviceFileSyncManager.FileSyncState.SYNCING, request.files.size, index,
                            request.files.size, file.name, identity = identity,
                        ),
                    )
                    if (!lifecycle.onStarted(file, identity)) throw TransferFailure("import task refused ${file.name}")
                    // A file the device refuses to open returns normally from `receiveFile`, so
                    // the loop moves on to the next file.
                    receiveFile(file)
                }
                // COMPLETED is reported only when the loop ends without an exception, including
                // files that were skipped.
                lifecycle.onStatus(
                    FileSyncStatus(
                        DeviceFileSyncManager.FileSyncState.COMPLETED, request.files.size, request.files.size,
                        request.files.size, identity = identity,
                    ),
                )
            } catch (_: CancelRequested) {
                sendShut()
            } catch (failure: TransferFailure) {
                if (cancellationRequested.get()) sendShut() else lifecycle.onBatchFailed(identity, failure.message.orEmpty())
            } finally {
                client.clearFileTransferTapIfOwned(tap)
                // After closing, late listener callbacks can no longer queue events, because
                // `trySend` on a closed channel fails.
                events.close()
            }
        }

        // Stops the device's stream after a cancel; the reply is not awaited past its window.
        private suspend fun sendShut() {
            // If the write is rejected, no reply is awaited.
            if (!client.write("YJJ_BLE&SHUT".toByteArray(Charsets.UTF_8))) return
            // Events other than the exact "YJJ_DEV&SHUT" reply or a disconnect are discarded. The
            // wait ends after 5 s.
            withTimeoutOrNull(5_000L) {
                while (true) {
                    val event = events.receive()
                    if (event is WireEvent.Control && event.payload.contentEquals("YJJ_DEV&SHUT".toByteArray(Charsets.UTF_8))) break
                    if (event is WireEvent.Disconnected) break
                }
            }
        }

        private suspend fun receiveFile(file: ImportTaskFile) {
            val identity = request.identity
            // A new machine per file, so no state carries over between files.
            val machine = Mr20SingleFileTransferStateMachine()
            machine.start(transferIdentity)
            // The check happens before `sink.begin`, so no part is opened for a file whose
            // recording time is unknown.
            val sinkRequest = file.toMr20RecordingSinkRequest(identity) ?: throw TransferFailure("recording time of ${file.name} unknown")
            val part = sink.begin(sinkRequest) ?: throw TransferFailure("recording sink refused ${file.name}")
            machine.onSinkReady(transferIdentity)
            // The offset is always 0, so each file is requested from its start.
            if (!client.write(buildMr20BleFileRequest(file.dir, file.name, 0L).toByteArray(Charsets.UTF_8))) {
                part.discardUncommitted()
                throw TransferFailure("U write rejected")
            }
            while (true) {
                val offSeen = (machine.state as? Mr20SingleFileTransferState.AwaitingCompletion)?.offSeen == true
                // Before "OFF", 10 s of silence fails the file. After "OFF", 300 ms with no event
                // counts as done, and the loop breaks to commit.
                val event = withTimeoutOrNull(if (offSeen) COMPLETION_QUIET_MS else IDLE_TIMEOUT_MS) { receiveEvent() }
                val result = when (event) {
                    null -> if (offSeen) {
                        machine.onCompletionQuiet(transferIdentity)
                        break
                    } else {
                        machine.fail("no data from the device")
                    }
                    is WireEvent.Control -> {
                        // Read before `onControl`, because `onControl` may move the machine out of
                        // the file-open wait.
                        val opening = machine.awaitingFileOpenResult
                        machine.onControl(event.identity, event.payload).also {
                            // The device refused to open this file: it is skipped and the batch goes on.
                            if (it == Mr20TransferEventResult.FAILED && opening) {
                                part.discardUncommitted()
                                lifecycle.onFileOpenFailed(file, identity)
                                return
                            }
                        }
                    }
                    is WireEvent.Binary -> machine.onBinary(event.identity, event.payload.size).let {
                        // Bytes are appended only when the machine accepted them. A sink refusal
                        // is turned into a machine failure, so it takes the shared FAILED path.
                        if (it == Mr20TransferEventResult.ACCEPTED) {
                            if (!part.append(event.payload)) return@let machine.fail("recording sink refused data")
                            // Progress is reported only while the machine is in `Receiving`, using
                            // its authoritative length and running byte count.
                            val receiving = machine.state as? Mr20SingleFileTransferState.Receiving
                            if (receiving != null) {
                                lifecycle.onBleDataProgress(
                                    Mr20BleDataProgress(identity, file.key(identity.deviceMac), receiving.authoritativeLength,
                                        receiving.receivedBytes, event.payload.size.toLong()),
                                )
                            }
                        }
                        it
                    }
                    is WireEvent.WriteCompleted -> if (event.success) Mr20TransferEventResult.ACCEPTED else machine.fail("GATT write failed")
                    is WireEvent.Disconnected -> machine.fail("BLE disconnected: ${event.reason}")
                    is WireEvent.Cancel -> {
                        // The part is discarded before the throw. `runTransfer` then catches
                        // `CancelRequested` and sends SHUT.
                        part.discardUncommitted()
                        machine.cancel(event.identity)
                        throw CancelRequested()
                    }
                }
                // Every FAILED result discards the part and throws with the reason from the
                // machine's `Failed` state, or "transfer failed" if there is none.
                if (result == Mr20TransferEventResult.FAILED) {
                    part.discardUncommitted()
                    throw TransferFailure((machine.state as? Mr20SingleFileTransferState.Failed)?.reason ?: "transfer failed")
                }
            }
            // After the quiet-window break the machine must be in `Committing`. Any other state
            // fails, with the state's class name in the message.
            val committing = machine.state as? Mr20SingleFileTransferState.Committing
                ?: throw TransferFailure("completion in ${machine.state.javaClass.simpleName}")
            // The commit uses the length the machine holds as authoritative.
            when (val commit = part.commit(committing.authoritativeLength)) {
                is RecordingCommitResult.Success -> {
                    // The machine is told first. A lifecycle result other than `Applied` then
                    // fails the whole batch.
                    machine.onCommitted(transferIdentity, commit.event)
                    if (lifecycle.onCommitted(commit.event) !is ImportTaskApplyResult.Applied) {
                        throw TransferFailure("import task refused the commit of ${file.name}")
                    }
                }
                else -> throw TransferFailure("commit of ${file.name} failed: $commit")
            }
        }
    }

    // `IDLE_TIMEOUT_MS` bounds silence before "OFF". `COMPLETION_QUIET_MS` is the quiet window
    // after it.
    private companion object {
        const val IDLE_TIMEOUT_MS = 10_000L
        const val COMPLETION_QUIET_MS = 300L
    }
}

/**
 * `reserveDelivery` takes a request id and returns a Boolean. `setDeliveryObserver` installs a
 * suspending observer of an id and bytes that returns a Boolean, or clears it when given null.
 */
interface Mr20ExistingBleTransferTransport {
    /**
     * Proves this single trusted request cannot queue another existing-transfer callback, without reserving the
     * request or adding an extra chunk callback. Null means the backend cannot prove unsolicited-chunk rejection.
     */
    val hasStrictSingleRequestDelivery: Boolean?
    fun reserveDelivery(requestId: Long): Boolean
    fun setDeliveryObserver(observer: (suspend (Long, ByteArray) -> Boolean)?): Boolean
}

data class Mr20BleScanDevice(
    val mac: String,
    val macSuffix: String,
    val cleanName: String,
)

/**
 * `fileCountOnDevice` is nullable, so an absent count is kept apart from a count of 0.
 */
data class Mr20BleFileMetadataResult(
    val deviceType: Int,
    val fileCountOnDevice: Int?,
    val entries: List<Mr20BleFileCatalogEntry>
)

data class Mr20BleFileCatalogEntry(
    val remoteIndex: Int,
    val fileName: String
)
