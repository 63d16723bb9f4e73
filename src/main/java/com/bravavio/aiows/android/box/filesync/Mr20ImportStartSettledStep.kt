/*
 * Hands a device file import request to the Bond runtime's settled start.
 */
package com.bravavio.aiows.android.box.filesync

internal class Mr20ImportStartSettledStep(private val runtime: BondImportModeRuntime) {
    suspend fun invoke(request: DeviceFileImportRequest) {
        runtime.startSettled(request)
    }
}
