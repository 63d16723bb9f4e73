/*
 * Supplies the coordinator's current owner fingerprint as a function, substituting an empty string
 * for null.
 */
package com.bravavio.aiows.android.box.filesync

internal class FileSyncOwnerFingerprintSource(
    private val coordinator: FileSyncCoordinator
) : () -> String {
    override fun invoke(): String = coordinator.currentOwnerFingerprint().orEmpty()
}
