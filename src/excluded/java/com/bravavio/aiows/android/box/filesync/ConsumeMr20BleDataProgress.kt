/*
 * Passes an MR20 BLE data progress report to the import task repository and returns true only when
 * the repository applies it.
 */
package com.bravavio.aiows.android.box.filesync

internal suspend fun FileSyncCoordinator.consumeMr20BleDataProgress(progress: Mr20BleDataProgress): Boolean {
    // While an MR20 import start is blocked, this returns false before any mutation.
    if (mr20ImportStartBlocked()) return false
    return importTaskRepository.apply(
        ImportTaskMutation.ConsumeMr20BleDataWifiBoost(
            identity = progress.identity,
            progress = progress,
            observedAtMillis = System.currentTimeMillis(),
        ),
    ) is ImportTaskApplyResult.Applied
}
