/*
 * Exposes the coordinator's current-account lookup as a plain function value, passing through a
 * null result unchanged.
 */
package com.bravavio.aiows.android.box.filesync

private class CurrentAccountFunction(
    private val coordinator: DeviceDeletionCoordinator
) : () -> DeviceDeletionAccount? {
    override fun invoke(): DeviceDeletionAccount? = coordinator.currentAccount()
}
