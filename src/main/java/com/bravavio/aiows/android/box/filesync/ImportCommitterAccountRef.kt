/*
 * Exposes the coordinator's current account as a no-argument function, read afresh on each call.
 */
package com.bravavio.aiows.android.box.filesync

internal class ImportCommitterAccountRef(
    private val coordinator: DeviceDeletionCoordinator,
) : () -> DeviceDeletionAccount? {
    override fun invoke(): DeviceDeletionAccount? = coordinator.currentAccount()
}
