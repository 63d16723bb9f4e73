/*
 * Operator form of the coordinator's MR20 foreground release for one import identity.
 */
package com.bravavio.aiows.android.box.filesync

internal class Mr20ForegroundReleaser(private val coordinator: FileSyncCoordinator) {
    operator fun invoke(identity: ImportTaskIdentity) {
        coordinator.releaseMr20Foreground(identity)
    }
}
