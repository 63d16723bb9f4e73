/*
 * Exposes the coordinator's file-transfer-channel busy state as a no-argument Boolean function,
 * re-queried on each invoke.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator

internal class AwaitMr20ControlIdleBusyCheck(
    private val fileSyncCoordinator: FileSyncCoordinator,
) : () -> Boolean {

    override fun invoke(): Boolean = fileSyncCoordinator.isFileTransferChannelBusy()
}
