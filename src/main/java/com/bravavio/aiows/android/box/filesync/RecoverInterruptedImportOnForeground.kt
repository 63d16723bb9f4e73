/*
 * Resumes an interrupted import task when the app returns to the foreground. It reads the stored
 * task snapshot and checks scope, the BLE control link, recording and transfer state. It then
 * claims a recovery epoch tied to the current control session's transport epoch. After a
 * successful claim it either reconnects the card to finish a pending WiFi exit or resumes the
 * import through reconcile. Both paths call finishDispatch whether they return normally or throw.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceSession

internal suspend fun FileSyncCoordinator.recoverInterruptedImportOnForeground(
    reconcileOtherTasks: Boolean = false
) {
    // With no snapshot or no task there is nothing to recover; the reconcile fallback below runs
    // only for a present task that cannot recover.
    val envelope = importTaskRepository.snapshot() ?: return
    val task = envelope.task ?: return
    if (!task.canRecoverOnForeground()) {
        if (reconcileOtherTasks) {
            reconcileImportTask(ImportTaskReconciler.Trigger.BLE_RECONNECT)
        }
        return
    }
    val scope = currentAutoImportScope() ?: return
    val identity = ImportTaskIdentity.of(envelope.accountEpoch, task)
    val bleManager = BleDeviceManager.getInstance(context)
    val controlSession = bleManager.currentDeviceControlSession() ?: return
    // Any of these checks aborts before claiming, so no epoch is opened. This includes a recovery
    // request the transport already owns for the same identity.
    if (scope.task(task, identity) == null ||
        mr20ImportStartBlocked() ||
        !bleManager.isControlLinkReady() ||
        isFileTransferChannelBusy() ||
        isRecordingInProgress() ||
        mr20ImportTransport.ownedRecoveryRequest(identity) != null
    ) {
        return
    }
    // A null claim means this attempt was not granted; nothing was claimed, so no finishDispatch
    // is due.
    val epoch = interruptedImportRecovery.claim(
        identity = identity,
        activeForegroundHost = FileSyncService.ownsForegroundImportHost(),
        controlEpoch = controlSession.transportEpoch
    ) ?: return

    // Passed as stillOwned and stillEligible so later steps re-check eligibility against state
    // captured here: the epoch is still accepted, the scope and control session object are
    // unchanged, the link is ready and nothing is recording.
    fun accepted(): Boolean =
        interruptedImportRecovery.accepts(
            epoch,
            FileSyncService.ownsForegroundImportHost()
        ) &&
            currentAutoImportScope() == scope &&
            !mr20ImportStartBlocked() &&
            bleManager.isControlLinkReady() &&
            !isRecordingInProgress() &&
            bleManager.currentDeviceControlSession() == controlSession
    // True only when the retired WiFi session belongs to the same attempt and was recorded on this
    // same control session; takeIf drops any mismatch.
    fun retiredWifiRecovery(): Boolean =
        retiredWifiRecoverySession
            ?.takeIf { it.first.sameAttempt(identity) && it.second == controlSession }
            ?.second != null

    // 同一次导入在当前控制会话上已退出 WiFi：先重连卡片完成 WiFi 退出，否则走常规续传
    if (retiredWifiRecovery()) {
        val foreground = try {
            interruptedImportRecovery.isForeground ||
                FileSyncService.ownsForegroundImportHost()
        } catch (throwable: Throwable) {
            // If reading foreground state throws, the claimed epoch is released before rethrowing.
            interruptedImportRecovery.finishDispatch(epoch, writerAccepted = false)
            throw throwable
        }
        try {
            reconnectInterruptedCardExit(
                task = task,
                activeHost = foreground,
                stillOwned = ::accepted,
                awaitLocalExit = { wifiExitRecoveryAction() },
                reconnect = {
                    bleManager.reconnectCardForPendingWifiExit(controlSession) {
                        // The predicate reloads the latest task and bound identity instead of
                        // using the captured task, so a task replaced during reconnection makes it
                        // false.
                        val latest = importTaskRepository.task.value
                        if (currentAutoImportScope() != scope) {
                            return@reconnectCardForPendingWifiExit false
                        }
                        val latestScoped = scope.task(
                            latest,
                            importTaskRepository.activeIdentity.value
                        )
                        if (latestScoped?.taskId != identity.taskId) {
                            return@reconnectCardForPendingWifiExit false
                        }
                        val boundIdentity = importTaskRepository.activeIdentity.value
                        boundIdentity?.sameAttempt(identity) == true &&
                            latest?.canRecoverOnForeground() == true &&
                            latest.requiresCardWifiExitProof() &&
                            !isRecordingInProgress() &&
                            !bleManager.isOtaInProgress() &&
                            !bleManager.isDeviceUnbindInProgress() &&
                            (
                                bleManager.isAppInForeground() ||
                                    FileSyncService.ownsForegroundImportHost()
                            )
                    }
                }
            )
        } catch (throwable: Throwable) {
            interruptedImportRecovery.finishDispatch(epoch, writerAccepted = false)
            throw throwable
        }
        // The WiFi-exit path always reports writerAccepted = false, even when reconnection
        // completes.
        interruptedImportRecovery.finishDispatch(epoch, writerAccepted = false)
        return
    }

    val dispatched = try {
        resumeImportAfterReconcile(
            ImportTaskReconciler.Trigger.FOREGROUND_RECOVERY,
            expectedIdentity = identity,
            stillEligible = ::accepted
        ) is ImportTaskOrchestrator.ReconcileResult.Resume
    } catch (throwable: Throwable) {
        interruptedImportRecovery.finishDispatch(epoch, writerAccepted = false)
        throw throwable
    }
    // Only a Resume reconcile result counts as dispatched; any other result releases the epoch
    // with false.
    interruptedImportRecovery.finishDispatch(epoch, dispatched)
}
