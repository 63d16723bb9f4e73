/*
 * Defines the transport contract for importing files from an MR20 over BLE: a control transport
 * handles device checks, the file catalog, file opening, acks, resumes and notification draining,
 * and createDataChannel hands back a per-file channel for a session id and descriptor. Ack and
 * resume calls carry the same request id, control session id, request generation and file number.
 */
package com.bravavio.aiows.android.box.filesync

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
    /**
     * sendAck and sendResume take the same id tuple, and the Boolean result is the only outcome
     * either reports.
     */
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
    /**
     * Passing null is allowed here, because the sink parameter is nullable.
     */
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

/**
 * receiveUpgradeRequest can yield null, so callers must handle the case where no upgrade request
 * is returned.
 */
interface Mr20BleDataChannelTransport {
    suspend fun receiveUpgradeRequest(): Mr20BleAckOutbox.UpgradeRequest?
    suspend fun sendChunk(payload: ByteArray)
    suspend fun complete(descriptor: Mr20BleFileDescriptor, bytesReceived: Long)
    suspend fun invalidate()
}
