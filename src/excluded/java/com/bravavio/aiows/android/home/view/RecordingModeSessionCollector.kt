/*
 * For an MR20 session, watches the file-sync coordinator's sync state and catalog-check identity
 * and reruns recording-mode configuration on each distinct pair.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.device.DeviceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

internal class RecordingModeSessionCollector(
    private val view: DeviceStatusView,
    private val scope: CoroutineScope,
) : suspend (DeviceSession?) -> Unit {
    override suspend fun invoke(session: DeviceSession?) {
        // A null session or any other device type returns at once, leaving nothing running for
        // that session.
        if (session?.ref?.type != DeviceType.MR20) return

        val coordinator = view.recordingManager.fileSyncCoordinator
        // collectLatest cancels an in-progress retry loop, delays included, when the pair changes.
        combine(
            coordinator.syncState,
            coordinator.catalogCheckIdentity,
            RecordingModeStateTransform(),
        )
            .distinctUntilChanged()
            .collectLatest(RecordingModeRetryCollector(coordinator, view, session, scope))
    }
}
