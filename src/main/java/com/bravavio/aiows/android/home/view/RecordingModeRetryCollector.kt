/*
 * Runs up to three MR20 recording-mode configuration attempts per emission, at about 0, 1.5 and
 * 4.5 seconds, stopping at the first success; after three failures it returns without reporting
 * anything.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.filesync.DeviceCatalogCheckIdentity
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal class RecordingModeRetryCollector(
    private val coordinator: FileSyncCoordinator,
    private val view: DeviceStatusView,
    private val session: DeviceSession?,
    private val scope: CoroutineScope,
) : suspend (Pair<DeviceFileSyncManager.FileSyncState, DeviceCatalogCheckIdentity?>) -> Unit {
    /**
     * The state pair is unused; each emission just starts a fresh attempt cycle.
     */
    override suspend fun invoke(state: Pair<DeviceFileSyncManager.FileSyncState, DeviceCatalogCheckIdentity?>) {
        // 文件传输通道占用时跳过录制模式确认。
        if (coordinator.isFileTransferChannelBusy()) {
            return
        }

        for (delayMs in listOf(0L, 1500L, 3000L)) {
            if (delayMs > 0L) delay(delayMs)
            // Gives up once the control session no longer matches this collector's session.
            if (view.bleDeviceManager.currentDeviceControlSession() != session) return
            val result = scope.runCatching { view.bleDeviceManager.configureMr20RecordingMode() }
            if (result.isSuccess) return
            // runCatching also catches cancellation, so this rethrows it instead of retrying.
            coroutineContext.ensureActive()
        }
    }
}
