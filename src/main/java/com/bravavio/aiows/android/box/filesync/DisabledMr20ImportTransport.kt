/*
 * MR20 import transport whose start always returns Disabled and never uses the request or sink.
 */
package com.bravavio.aiows.android.box.filesync

internal object DisabledMr20ImportTransport : Mr20ImportTransport {
    override suspend fun start(
        request: DeviceFileImportRequest,
        sink: RecordingSink,
    ): DeviceImportStartResult = DeviceImportStartResult.Disabled(
        "MR20 file import transport is not configured",
    )
}
