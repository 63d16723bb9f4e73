/*
 * Waits for the retry delay, then asks the coordinator for a foreground catalog refresh. It only
 * does so if nothing captured at construction has changed and auto-import is still allowed. Each
 * guard returns silently, so a stale retry ends with no effect.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceSession
import kotlinx.coroutines.delay

internal class PublishAutomaticStartOutcome(
    private val retryDelay: Long,
    private val coordinator: FileSyncCoordinator,
    private val account: AccountEpochGate.Snapshot,
    private val manager: BleDeviceManager,
    private val session: DeviceSession,
    private val catalogScope: Mr20CatalogScope,
    private val scope: DeviceImportPresentationScope,
) {
    suspend fun run() {
        // delay is cancellable, so cancelling the calling coroutine here ends the run before any
        // check.
        delay(retryDelay)
        // Retry only if the account, device session and import scope are still the ones captured.
        if (!coordinator.hasResumedActivity()) return
        if (AccountEpochGates.get(coordinator.context).snapshot() != account) return
        if (manager.currentDeviceControlSession() != session) return
        // With no BLE client there is nothing to compare, so the retry stops.
        val retryClient = manager.bleClient ?: return
        if (retryClient.currentSessionEpoch() != catalogScope.sessionEpoch) return
        if (coordinator.currentAutoImportScope() != scope) return
        // All three must hold: the gate does not block auto-start for this scope, MR20 auto-import
        // is available, and import start is not blocked.
        if (
            !coordinator.autoImportGate.blocksAutoStart(scope) &&
            coordinator.mr20AutoImportAvailable() &&
            !coordinator.mr20ImportStartBlocked()
        ) {
            coordinator.dispatchCatalogRefresh(
                DeviceCatalogRefreshTrigger.FOREGROUND
            )
        }
    }
}
