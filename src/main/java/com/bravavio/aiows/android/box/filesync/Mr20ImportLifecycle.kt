/*
 * Declares the callbacks an import flow reports to while bringing a device file in: status and BLE
 * progress updates, a file starting, continuing, committing or being reused, open or batch
 * failures, and Wi-Fi, control and short-read recovery requests. Only onStatus, onStarted,
 * onCommitted, onFileOpenFailed and onBatchFailed must be implemented. Every other member has a
 * default that does nothing, returns null or false, or forwards to one of those five.
 */
package com.bravavio.aiows.android.box.filesync

internal interface Mr20ImportLifecycle {
    fun onStatus(status: FileSyncStatus)
    fun onBleDataProgress(progress: Mr20BleDataProgress) = Unit
    /**
     * The default null means there is never a pending event to reuse.
     */
    suspend fun reusePending(
        file: ImportTaskFile,
        identity: ImportTaskIdentity,
    ): ImportedRecordingEvent? = null
    suspend fun onStarted(file: ImportTaskFile, identity: ImportTaskIdentity): Boolean
    suspend fun onContinued(file: ImportTaskFile, identity: ImportTaskIdentity): Boolean = false
    suspend fun onCommitted(event: ImportedRecordingEvent): ImportTaskApplyResult
    /**
     * Unless overridden, a reused event is applied exactly like a fresh commit and returns
     * onCommitted's result.
     */
    suspend fun onReused(event: ImportedRecordingEvent): ImportTaskApplyResult = onCommitted(event)
    suspend fun onFileOpenFailed(
        file: ImportTaskFile,
        identity: ImportTaskIdentity,
    ): ImportTaskApplyResult
    suspend fun onBatchFailed(identity: ImportTaskIdentity, reason: String)
    /**
     * Without an override, a pending Wi-Fi recovery is reported as a batch failure with the same
     * reason.
     */
    suspend fun onWifiRecoveryPending(identity: ImportTaskIdentity, reason: String) {
        onBatchFailed(identity, reason)
    }

    /**
     * The default null declines recovery and ignores requiredStep and both verification flags.
     */
    suspend fun claimWifiRecovery(
        identity: ImportTaskIdentity,
        file: ImportTaskFile,
        requiredStep: Mr20WifiRecoveryStep? = null,
        extraWifiSourceVerified: Boolean = false,
        verifiedHotspotStall: Boolean = false,
    ): Mr20WifiRecoveryStep? = null

    fun onWifiRecoveryAbandoned(identity: ImportTaskIdentity) = Unit

    suspend fun onControlRecoveryRequired(identity: ImportTaskIdentity): Boolean = false
    suspend fun onDeferredBatchReleased(
        identity: ImportTaskIdentity,
        transportExitConfirmed: Boolean,
    ): Boolean = false

    suspend fun onShortReadDeferred(
        identity: ImportTaskIdentity,
        file: ImportTaskFile,
        evidence: Mr20ShortReadIsolationEvidence,
    ): Boolean = false

    suspend fun onShortReadNeedsUserWifi(
        identity: ImportTaskIdentity,
        file: ImportTaskFile,
    ): Boolean = false

    /**
     * The default false declines every retry, whatever the declared and received byte counts.
     */
    suspend fun claimBleShortReadRetry(
        identity: ImportTaskIdentity,
        file: ImportTaskFile,
        observationId: String,
        declaredBytes: Long,
        receivedBytes: Long,
    ): Boolean = false

    suspend fun claimExplicitWifiBleReturn(
        identity: ImportTaskIdentity,
        file: ImportTaskFile,
        token: Any?,
    ): Boolean = false
}
