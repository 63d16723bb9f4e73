/*
 * Calls the coordinator's MR20 foreground release for one import identity.
 */
package com.bravavio.aiows.android.box.filesync

internal class Mr20ControlRecoveryReleaser(private val coordinator: FileSyncCoordinator) {
    fun invoke(identity: ImportTaskIdentity) {
        coordinator.releaseMr20Foreground(identity)
    }
}
