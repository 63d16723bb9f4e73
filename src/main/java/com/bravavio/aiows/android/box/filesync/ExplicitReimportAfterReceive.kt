/*
 * Prepares explicit reimports after a receive for the committed proof's owner. Any failure other
 * than cancellation is logged as a warning and swallowed, so run returns normally.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

import java.util.concurrent.CancellationException

internal class ExplicitReimportAfterReceive(
    private val coordinator: FileSyncCoordinator,
    private val committedProof: DeviceImportProof,
) {
    suspend fun run() {
        try {
            Mr20ExplicitReimports.prepareAfterReceive(
                coordinator.context,
                committedProof.ownerFingerprint,
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not mistaken for a failure and still
            // propagates.
            throw e
        } catch (_: Exception) {
            Log.w(
                "FileSyncCoordinator",
                "Explicit reimport stays local until source verification"
            )
        }
    }
}
