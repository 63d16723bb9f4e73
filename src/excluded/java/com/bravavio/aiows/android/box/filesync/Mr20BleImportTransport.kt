package com.bravavio.aiows.android.box.filesync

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
 * Only a confirmed cancel or the absence of an active transfer lets a stopped task be released;
 * TIMEOUT and TRANSPORT_FAILED keep it held.
 */
val Mr20CancelResult.canReleaseStoppedTask: Boolean
    get() = this == Mr20CancelResult.CONFIRMED || this == Mr20CancelResult.NO_ACTIVE_TRANSFER

/** True when the device answered with the Wi-Fi preparation prefix, ignoring trailing NUL/CR/LF. */
fun isMr20WifiPreparationReply(payload: ByteArray): Boolean =
    String(payload, Charsets.US_ASCII).trimEnd('\u0000', '\r', '\n').startsWith("YJJ_DEV&WIFI")

/** Builds the BLE file request; the offset is appended only when resuming past the start. */
fun buildMr20BleFileRequest(directory: String, fileName: String, offsetBytes: Long): String {
    // A negative offset is rejected with IllegalArgumentException before any request text is
    // built.
    require(offsetBytes >= 0L)
    val request = "YJJ_BLE&U&$directory&$fileName"
    // Offset zero omits the field, e.g. "YJJ_BLE&U&dir&a.mp4"; offset 4096 gives
    // "YJJ_BLE&U&dir&a.mp4&4096".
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
    // drop clamps, so an index at or past the end yields an empty list and null rather than
    // throwing; e.g. 5 files at index 2 leave files 2..4.
    val remaining = request.files.drop(currentFileIndex)
    if (remaining.isEmpty()) {
        return null
    }
    // The upgraded request carries the current session epoch, not the original one, so it is tied
    // to the session active at upgrade time.
    return request.copy(files = remaining, sessionEpoch = currentSessionEpoch)
}

/** Rolls back the candidate, then always stops and drains the stream, rethrowing any rollback failure. */
suspend fun rollbackBleCandidateBeforeStreamStop(
    rollbackCandidate: suspend () -> Unit,
    stopAndDrain: suspend () -> Boolean,
): Boolean {
    try {
        // If rollback throws, the stream is still stopped and drained before the original
        // exception propagates; the drain result is discarded in that path.
        rollbackCandidate()
    } catch (e: Throwable) {
        stopAndDrain()
        throw e
    }
    // On successful rollback the caller gets the drain outcome, so a false here means rollback
    // succeeded but draining did not.
    return stopAndDrain()
}

interface Mr20BleImportTransport {
    val usesTransferSession: Boolean

    fun setCancellationObserver(observer: (suspend (Long) -> Mr20CancelResult)?)
    suspend fun initialize(): Boolean
    suspend fun readDeviceType(): Boolean
    suspend fun readDeviceSn(): Boolean
    suspend fun determineBatteryThreshold(): Boolean
    suspend fun requestWifiMode(): Boolean
    fun hasSdcard(): Boolean
    suspend fun requestFileCatalog(folder: String, fileName: String): Mr20BleFileMetadataResult
    suspend fun openRegularFile(request: DeviceFileImportRequest, descriptor: Mr20BleFileDescriptor): Mr20BleFileOpenResult
    suspend fun sendAck(
        requestId: Long,
        controlSessionId: Long,
        requestGeneration: Long,
        fileNumber: Int,
    ): Boolean
    suspend fun sendResume(
        requestId: Long,
        controlSessionId: Long,
        requestGeneration: Long,
        fileNumber: Int,
    ): Boolean
    suspend fun stopCurrentTransfer()
    /** Suspends until prior live callbacks and accepted Binder callbacks have drained. */
    suspend fun closeGeneration()
    /** False means close once already drained, but can retry upstream Binder release only. */
    suspend fun releasePermanentGenericGate(): Boolean
    suspend fun drainNotificationQueue(
        afterReassemblyCarryOver: Boolean,
        afterSendFailure: Boolean,
        requestId: Long,
        controlSessionId: Long,
    ): Boolean
    fun replaceNotificationDrainSink(onNotification: ((ByteArray) -> Unit)?)
    suspend fun rollbackCancellationCandidateFromNotificationQueue(): Boolean
    suspend fun waitForCurrentSinkCompletion(timeoutMillis: Long): Boolean
    fun createDataChannel(sessionId: Long, descriptor: Mr20BleFileDescriptor): Mr20BleDataChannelTransport
    /**
     * cloneForAttempt snapshots the callback later awaited by waitForCurrentSinkCompletion for
     * that attempt.
     */
    fun cloneForAttempt(): Mr20BleImportTransport
}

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

data class Mr20BleFileMetadataResult(
    val deviceType: Int,
    val fileCountOnDevice: Int?,
    val entries: List<Mr20BleFileCatalogEntry>
)

data class Mr20BleFileCatalogEntry(
    val remoteIndex: Int,
    val fileName: String
)

interface Mr20BleDataChannelTransport {
    suspend fun receiveUpgradeRequest(): Mr20BleAckOutbox.UpgradeRequest?
    suspend fun sendChunk(payload: ByteArray)
    suspend fun complete(descriptor: Mr20BleFileDescriptor, bytesReceived: Long)
    suspend fun invalidate()
}
