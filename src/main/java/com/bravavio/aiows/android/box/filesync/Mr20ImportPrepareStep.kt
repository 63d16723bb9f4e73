/*
 * Runs Bond import runtime preparation for a request and returns its boolean result.
 */
package com.bravavio.aiows.android.box.filesync

internal class Mr20ImportPrepareStep(private val runtime: BondImportModeRuntime) {
    suspend fun invoke(request: DeviceFileImportRequest): Boolean =
        runtime.prepare(request)
}
