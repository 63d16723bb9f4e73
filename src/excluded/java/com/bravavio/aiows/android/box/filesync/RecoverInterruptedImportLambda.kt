/*
 * Wraps foreground recovery of an interrupted import as a no-argument function. Each invocation
 * passes the captured manager, session, coordinator, presentation scope and task identity
 * unchanged to recoverInterruptedImportOnForeground.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceSession

private class RecoverInterruptedImportLambda(
    private val manager: BleDeviceManager,
    private val session: DeviceSession,
    private val coordinator: FileSyncCoordinator,
    private val scope: DeviceImportPresentationScope,
    private val identity: ImportTaskIdentity
) : () -> Unit {

    override fun invoke() {
        manager.recoverInterruptedImportOnForeground(
            session = session,
            coordinator = coordinator,
            presentationScope = scope,
            identity = identity
        )
    }
}
