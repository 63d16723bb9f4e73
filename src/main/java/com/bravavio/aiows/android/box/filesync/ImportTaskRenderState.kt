/*
 * Derives screen-facing state from the persisted import task and the latest file-sync progress
 * event, without keeping any state of its own. The recovery notice checks device, identity, phase,
 * current file key and size, and automaticRecoveryTask reuses that check before showing the task
 * as running again. The transport and Wi-Fi helpers read flags on the progress event. Boost
 * visibility combines liveStateOf, per-device task rules and the spent boost budget.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.eventbus.AppEvent

object ImportTaskRenderState {

    /**
     * The recovery notice keys per file, not per phase: it only applies while the pending
     * recovery targets the task's current file with a matching catalog size.
     */
    fun automaticRecoveryNotice(
        rawTask: ImportTask?,
        currentIdentity: ImportTaskIdentity?,
        pendingUi: AutomaticImportRecoveryUi?
    ): TransferRecoveryNotice? {
        // Every condition must pass. The pending identity is compared with the live identity and
        // also with one rebuilt from rawTask under the live epoch, so failing either comparison
        // yields null. Only the four listed phases qualify.
        if (rawTask == null || rawTask.deviceType != DeviceType.MR20 ||
            currentIdentity == null || pendingUi == null ||
            !pendingUi.identity.sameAttempt(currentIdentity) ||
            !pendingUi.identity.sameAttempt(ImportTaskIdentity.of(currentIdentity.accountEpoch, rawTask)) ||
            rawTask.phase !in setOf(
                ImportTaskPhase.RUNNING,
                ImportTaskPhase.INTERRUPTED,
                ImportTaskPhase.PARTIAL_DONE,
                ImportTaskPhase.PAUSED_EXHAUSTED
            )
        ) return null
        // With no current file there is nothing to match the pending file key against.
        val file = rawTask.currentFile ?: return null
        if (pendingUi.fileKey != file.key(rawTask.deviceMac)) return null
        val expectedSize = pendingUi.sourceSize
        // A size disagreement, such as 1000 pending against 1200 in the catalog, suppresses the
        // notice.
        if (expectedSize != file.catalogSizeBytes) return null
        return TransferRecoveryNotice(
            fileKey = file.key(rawTask.deviceMac),
            action = TransferRecoveryNotice.Action.RECONNECTING,
            reason = TransferRecoveryNotice.Reason.INTERRUPTED,
            originIdentity = pendingUi.identity
        )
    }

    fun automaticRecoveryTask(
        rawTask: ImportTask?,
        currentIdentity: ImportTaskIdentity?,
        pendingUi: AutomaticImportRecoveryUi?
    ): ImportTask? {
        // A non-null notice means rawTask was non-null, which is what makes the !! below hold.
        // Otherwise rawTask is returned unchanged, null included.
        if (automaticRecoveryNotice(rawTask, currentIdentity, pendingUi) == null) return rawTask
        // This is a display overlay: the phase is forced to RUNNING and only the current file
        // flips from FAILED to IMPORTING. For example, with currentIndex 2, a FAILED file at index
        // 2 becomes IMPORTING while a FAILED file at index 1 stays FAILED.
        return rawTask!!.copy(
            phase = ImportTaskPhase.RUNNING,
            files = rawTask.files.mapIndexed { index, file ->
                if (index == rawTask.currentIndex && file.state == ImportFileState.FAILED) {
                    file.copy(state = ImportFileState.IMPORTING)
                } else {
                    file
                }
            }
        )
    }

    enum class LiveState {
        TRANSFERRING,
        WAITING_FOR_DEVICE,
        STATIC
    }

    /**
     * Only RUNNING counts as live, and it reads as waiting for the device until a progress frame
     * exists.
     */
    fun liveStateOf(phase: ImportTaskPhase, hasProgressFrame: Boolean): LiveState =
        when (phase) {
            ImportTaskPhase.RUNNING -> if (hasProgressFrame) {
                LiveState.TRANSFERRING
            } else {
                LiveState.WAITING_FOR_DEVICE
            }

            else -> LiveState.STATIC
        }

    /**
     * The first matching branch wins. ERROR with bleRetryAllowed and no retry requested gives
     * WIFI_FAILED_CAN_RETRY_BLE even when an upgrade is pending. Once a BLE retry is requested,
     * ERROR falls through to WIFI_SESSION.
     */
    fun transportUiState(
        actualProgress: AppEvent.FileSyncProgressEvent?,
        wifiUpgradePending: Boolean,
        bleRetryRequested: Boolean
    ): ImportTaskScreenSpec.TransportUiState =
        when {
            actualProgress?.state == DeviceFileSyncManager.FileSyncState.ERROR &&
                actualProgress.bleRetryAllowed && !bleRetryRequested ->
                ImportTaskScreenSpec.TransportUiState.WIFI_FAILED_CAN_RETRY_BLE
            // SYNCING over an open BLE stream outside Wi-Fi mode is a fallback only when a retry
            // was requested or Wi-Fi is unavailable for the batch.
            actualProgress?.state == DeviceFileSyncManager.FileSyncState.SYNCING &&
                !actualProgress.actualWifiMode && actualProgress.bleFileStreamOpen &&
                (bleRetryRequested || actualProgress.wifiUnavailableForBatch) ->
                ImportTaskScreenSpec.TransportUiState.WIFI_FALLBACK_BLE
            // Any sign of Wi-Fi intent or use keeps the session label, and otherwise the state is
            // plain BLE.
            wifiUpgradePending || bleRetryRequested || actualProgress?.boostRequested == true ||
                actualProgress?.actualWifiMode == true ||
                actualProgress?.wifiUnavailableForBatch == true ->
                ImportTaskScreenSpec.TransportUiState.WIFI_SESSION
            else -> ImportTaskScreenSpec.TransportUiState.BLE
        }

    /**
     * When rawTask is left as null, wifiBoostAllowedForTask returns true, so only the live state
     * and availability gate the result.
     */
    fun boostActionable(
        live: LiveState,
        boostAvailable: Boolean,
        rawTask: ImportTask? = null
    ): Boolean = live == LiveState.TRANSFERRING &&
        boostAvailable &&
        wifiBoostAllowedForTask(rawTask)

    fun lowBatteryTransferBlock(
        actualProgress: AppEvent.FileSyncProgressEvent?
    ): Boolean = actualProgress?.state == DeviceFileSyncManager.FileSyncState.ERROR &&
        actualProgress.transferBlock == AutomaticImportStartFailure.LOW_BATTERY

    fun wifiRetryNeedsPause(
        rawTask: ImportTask?,
        actualProgress: AppEvent.FileSyncProgressEvent?
    ): Boolean {
        // This applies only to a HERA_CLIP task that is RUNNING and has a progress event.
        if (rawTask?.deviceType != DeviceType.HERA_CLIP ||
            rawTask.phase != ImportTaskPhase.RUNNING ||
            actualProgress == null
        ) return false
        // True when the transfer is stuck on BLE, Wi-Fi is unavailable for the batch, and no boost
        // is on offer.
        return actualProgress.state == DeviceFileSyncManager.FileSyncState.SYNCING &&
            actualProgress.bleFileStreamOpen &&
            !actualProgress.actualWifiMode &&
            actualProgress.wifiUnavailableForBatch &&
            !actualProgress.boostAvailable
    }

    fun showsWifiPreparing(actualProgress: AppEvent.FileSyncProgressEvent?): Boolean =
        actualProgress?.wifiPreparationActive == true ||
            actualProgress?.state == DeviceFileSyncManager.FileSyncState.CONNECTING_WIFI

    fun showsWifiConnectHint(
        rawPhase: ImportTaskPhase?,
        actualProgress: AppEvent.FileSyncProgressEvent?
    ): Boolean {
        // The hint needs RUNNING, an active Wi-Fi preparation, no error, not yet being in Wi-Fi
        // mode, and Wi-Fi not ruled out for the batch.
        if (rawPhase != ImportTaskPhase.RUNNING || actualProgress == null) return false
        return showsWifiPreparing(actualProgress) &&
            actualProgress.state != DeviceFileSyncManager.FileSyncState.ERROR &&
            !actualProgress.actualWifiMode &&
            !actualProgress.wifiUnavailableForBatch
    }

    fun hidesSpentWifiBoost(
        primaryAction: ImportTaskScreenSpec.Action?,
        rawTask: ImportTask?,
        actualProgress: AppEvent.FileSyncProgressEvent?
    ): Boolean {
        // Hiding applies only to a WIFI_BOOST primary action whose budget is spent. The action
        // stays visible if a Wi-Fi retry needs a pause or the user must choose Wi-Fi.
        if (primaryAction != ImportTaskScreenSpec.Action.WIFI_BOOST ||
            actualProgress == null ||
            !actualProgress.wifiBoostBudgetSpent
        ) return false
        return !wifiRetryNeedsPause(rawTask, actualProgress) &&
            !needsUserWifiChoice(rawTask)
    }

    fun needsUserWifiChoice(rawTask: ImportTask?): Boolean {
        if (rawTask?.deviceType != DeviceType.MR20 ||
            rawTask.phase != ImportTaskPhase.PAUSED_AWAITING_USER
        ) return false
        return rawTask.currentFile?.bleShortReadRecovery?.needsUserWifiChoice == true
    }

    fun wifiBoostAllowedForTask(rawTask: ImportTask?): Boolean {
        // Null and non-MR20 tasks always allow the boost. MR20 allows it only while RUNNING or
        // while waiting on the user's Wi-Fi choice.
        if (rawTask?.deviceType != DeviceType.MR20) return true
        return rawTask.phase == ImportTaskPhase.RUNNING || needsUserWifiChoice(rawTask)
    }
}
