/*
 * Reserves MR20 recovery steps and decides whether a BLE reconnect should defer to a pending
 * continuation. Each function checks the repository snapshot or mutation result and bails out with
 * false or null at the first failed precondition. Changes are committed only through
 * repository.apply, and only an Applied result lets the caller go on.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

import com.bravavio.aiows.android.box.device.DeviceType

/**
 * Admission is checked before and again after the suspending apply, so a change that happens while
 * the mutation runs still blocks the token.
 */
internal suspend fun reserveMr20ExplicitWifiBleReturn(
    repository: ImportTaskRepository,
    identity: ImportTaskIdentity,
    file: ImportTaskFile,
    admitted: () -> Boolean,
    consumeToken: () -> Boolean,
    nowMs: Long,
): Boolean {
    if (!admitted()) return false
    // A file without a catalog size cannot be confirmed, so nothing is written.
    val catalogSizeBytes = file.catalogSizeBytes ?: return false
    val result = repository.apply(
        ImportTaskMutation.ConfirmMr20ExplicitWifiBleReturn(
            identity = identity,
            fileKey = file.key(identity.deviceMac),
            sourceSize = catalogSizeBytes,
            nowMs = nowMs,
        ),
    )
    // Because && short-circuits, the token is consumed only after Applied with admission still
    // true.
    return result is ImportTaskApplyResult.Applied && admitted() && consumeToken()
}

/**
 * True only on a BLE reconnect for an MR20 task whose pending request matches this attempt and
 * whose current file allows an owned continuation.
 */
internal suspend fun deferReconnectForMr20OwnedContinuation(
    repository: ImportTaskRepository,
    trigger: ImportTaskReconciler.Trigger,
    pending: (ImportTaskIdentity) -> DeviceFileImportRequest?,
): Boolean {
    if (trigger != ImportTaskReconciler.Trigger.BLE_RECONNECT) return false
    val snapshot = repository.snapshot() ?: return false
    val task = snapshot.task ?: return false
    if (task.deviceType != DeviceType.MR20) return false
    val identity = ImportTaskIdentity.of(snapshot.accountEpoch, task)
    val request = pending(identity) ?: return false
    if (!request.identity.sameAttempt(identity)) return false
    val file = task.currentFile ?: return false
    return repository.canPrepareOwnedControlContinuation(
        request = request,
        fileKey = file.key(task.deviceMac),
        sourceSize = file.catalogSizeBytes ?: return false,
    )
}

/**
 * Chooses the next step from the task's budget, records it, and returns it; null means nothing was
 * reserved.
 */
internal suspend fun reserveMr20WifiRecovery(
    repository: ImportTaskRepository,
    identity: ImportTaskIdentity,
    file: ImportTaskFile,
    requiredStep: Mr20WifiRecoveryStep?,
    nowMs: Long,
    extraWifiSourceVerified: Boolean = false,
    verifiedHotspotStall: Boolean = false,
): Mr20WifiRecoveryStep? {
    val snapshot = repository.snapshot() ?: return null
    val task = snapshot.task ?: return null
    // Any mismatch in attempt, device type, phase, file key or catalog size means the task moved
    // on.
    if (!identity.sameAttempt(ImportTaskIdentity.of(snapshot.accountEpoch, task))) return null
    if (task.deviceType != DeviceType.MR20 || task.phase != ImportTaskPhase.RUNNING) return null
    if (task.currentFile?.key(task.deviceMac) != file.key(task.deviceMac)) return null
    if (task.currentFile?.catalogSizeBytes != file.catalogSizeBytes) return null
    // A task with no recorded budget starts from a default budget.
    val budget = task.mr20WifiRecovery ?: Mr20WifiRecoveryBudget()
    val selectedStep = budget.nextFor(
        task = task,
        extraWifiSourceVerified = extraWifiSourceVerified,
        verifiedHotspotStall = verifiedHotspotStall,
    ) ?: return null
    // A required BLE fallback takes precedence over a pending WiFi rebuild, which is then skipped.
    val skipWifiRebuild = requiredStep == Mr20WifiRecoveryStep.BLE_FALLBACK &&
        selectedStep == Mr20WifiRecoveryStep.WIFI_REBUILD
    val step = if (skipWifiRebuild) Mr20WifiRecoveryStep.BLE_FALLBACK else selectedStep
    // Example: required BLE_FALLBACK with selected WIFI_REBUILD passes as BLE_FALLBACK, while
    // required WIFI_REBUILD with selected BLE_FALLBACK returns null.
    if (requiredStep != null && step != requiredStep) return null
    val result = repository.apply(
        ImportTaskMutation.ConsumeMr20WifiRecovery(
            identity = identity,
            fileKey = file.key(task.deviceMac),
            step = step,
            nowMs = nowMs,
            expectedSourceSize = file.catalogSizeBytes,
            skipWifiRebuild = skipWifiRebuild,
            extraWifiSourceVerified = extraWifiSourceVerified,
            verifiedHotspotStall = verifiedHotspotStall,
        ),
    )
    if (result !is ImportTaskApplyResult.Applied) return null
    // nextBudget feeds only the log line below, but a null here still returns null after the
    // mutation applied.
    val nextBudget = budget.consumeFor(
        task = task,
        step = step,
        skipWifiRebuild = skipWifiRebuild,
        extraWifiSourceVerified = extraWifiSourceVerified,
        verifiedHotspotStall = verifiedHotspotStall,
    ) ?: return null
    // Keeps an exception thrown while logging from losing the reserved step.
    runCatching {
        Log.i(
            "Mr20WifiRecovery",
            "wifi_recovery_budget step=$step beforeWifi=${budget.totalWifiRebuildsUsed} beforeBle=${budget.bleFallbacksUsed} " +
                "beforeSkipped=${budget.wifiRebuildSkipped} afterWifi=${nextBudget.totalWifiRebuildsUsed} " +
                "afterBle=${nextBudget.bleFallbacksUsed} afterSkipped=${nextBudget.wifiRebuildSkipped}",
        )
    }
    return step
}
