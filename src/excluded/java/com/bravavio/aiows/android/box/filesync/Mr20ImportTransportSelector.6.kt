package com.bravavio.aiows.android.box.filesync

/**
 * Selects how one controllable MR20 import uses its transports: the wrapped BLE
 * transport carries the transfer, and Wi-Fi is an optional accelerator layered around it.
 */
internal class Mr20ImportTransportSelector(
    private val ble: Mr20ControllableImportTransport,
    private val policy: () -> Mr20WifiTransferPolicy,
    private val manualBoostAdmitted: (ImportTaskIdentity) -> Boolean,
    private val onBoostTransitionSettled: (ImportTaskIdentity) -> Unit,
) : Mr20ControllableImportTransport {

    private data class ActiveStart(
        val request: DeviceFileImportRequest,
        val sink: RecordingSink,
        var boostRequested: Boolean = false,
        var pauseRequested: Boolean = false,
        var boostCancelled: Boolean = false,
        var stopRequested: Boolean = false,
        // Pause requested for this start; blocks a pending user Wi-Fi choice.
        var pauseIntent: Boolean = false,
        // Set while cleanup/recovery for this start is unresolved; blocks a pending
        // user Wi-Fi choice.
        var recoveryPending: Boolean = false,
        val automaticCheckedFiles: MutableSet<String> = mutableSetOf(),
        var legacyReservedWifiFile: String? = null,
        // A user Wi-Fi choice that is still waiting to be carried out.
        var userSelectedWifiPending: Boolean = false,
        var userSelectedWifiAfterFile: String? = null,
        var explicitWifiReturnToken: Any? = null,
    )
    /**
     * Guards activeStart and every mutable field inside it.
     */
    private val activeLock = Any()
    private var activeStart: ActiveStart? = null

    private fun ActiveStart.hasControlIntent(): Boolean =
        stopRequested || pauseIntent || pauseRequested

    fun userWifiIntentPending(identity: ImportTaskIdentity): Boolean = synchronized(activeLock) {
        // A different attempt of the same task reads as not pending.
        val active = activeStart?.takeIf { it.request.identity.sameAttempt(identity) }
            ?: return@synchronized false
        // A pending choice is hidden once a boost is already requested or any stop or pause intent
        // exists.
        active.userSelectedWifiPending && !active.boostRequested && !active.hasControlIntent()
    }

    private fun retainUnfulfilledUserWifiChoice(
        identity: ImportTaskIdentity,
        afterFileKey: String? = null,
    ) = synchronized(activeLock) {
        val active = activeStart?.takeIf { it.request.identity.sameAttempt(identity) }
            ?: return@synchronized
        active.userSelectedWifiAfterFile = afterFileKey
        // Recomputed on every call, so an earlier pending choice is dropped once any condition
        // fails. A null admission does not block it; only canSend() returning false does. The
        // after-file key is stored even when the choice ends up not pending.
        active.userSelectedWifiPending = !active.hasControlIntent()
                && !active.recoveryPending
                && manualBoostAdmitted(identity)
            && active.request.admission?.canSend() != false
            && ble.hasActiveTransfer(identity) && policy().canBoost(active.request)
    }

    private fun clearBoostTransition(identity: ImportTaskIdentity) {
        synchronized(activeLock) {
            activeStart?.takeIf { it.request.identity.sameAttempt(identity) }?.let {
                it.boostRequested = false
                it.boostCancelled = false
            }
        }
        // Runs outside activeLock, and runs even when no matching start exists, so the callback
        // always hears that the transition settled.
        onBoostTransitionSettled(identity)
    }

    private companion object

}
