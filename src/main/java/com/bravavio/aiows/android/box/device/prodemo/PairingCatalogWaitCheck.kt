/*
 * Reports whether the file sync coordinator says to wait for the recording catalog.
 */
package com.bravavio.aiows.android.box.device.prodemo

import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator

internal class PairingCatalogWaitCheck(private val receiver: FileSyncCoordinator) : () -> Boolean {
    override fun invoke(): Boolean = receiver.shouldWaitForRecordingCatalog()
}
