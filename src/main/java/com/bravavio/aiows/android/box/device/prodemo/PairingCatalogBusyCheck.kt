/*
 * Reports whether the file channel is busy, with cellular configuration traffic not counted.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator

internal class PairingCatalogBusyCheck(private val receiver: FileSyncCoordinator) : () -> Boolean {
    override fun invoke(): Boolean = receiver.isFileChannelBusyExcludingCellularConfig()
}
