/*
 * Lets callers read the coordinator's current account through a plain function value.
 */
package com.bravavio.aiows.android.box.filesync

internal class LegacySourcesAccountRef(
    private val coordinator: DeviceDeletionCoordinator,
) : () -> DeviceDeletionAccount? {
    override fun invoke(): DeviceDeletionAccount? = coordinator.currentAccount()
}
