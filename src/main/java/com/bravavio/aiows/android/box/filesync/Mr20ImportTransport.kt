/*
 * Starts importing the requested device file, passing it the supplied RecordingSink.
 */
package com.bravavio.aiows.android.box.filesync

interface Mr20ImportTransport {
    suspend fun start(
        request: DeviceFileImportRequest,
        sink: RecordingSink,
    ): DeviceImportStartResult
}
