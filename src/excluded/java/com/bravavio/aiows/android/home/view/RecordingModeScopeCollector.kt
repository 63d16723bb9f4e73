/*
 * Derives a device session from the BLE manager's device, reference and connection flows, and runs
 * recording-mode handling for each distinct session in the caller's scope.
 */
package com.bravavio.aiows.android.home.view

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

internal class RecordingModeScopeCollector(
    private val view: DeviceStatusView,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // distinctUntilChanged skips repeats of the same session, and collectLatest cancels the
        // running handler when a different one arrives.
        combine(
            view.bleDeviceManager.currentDevice,
            view.bleDeviceManager.activeDeviceRef,
            view.bleDeviceManager.connectionState,
            RecordingModeDeviceTransform(view),
        )
            .distinctUntilChanged()
            .collectLatest(RecordingModeSessionCollector(view, scope))
    }
}
