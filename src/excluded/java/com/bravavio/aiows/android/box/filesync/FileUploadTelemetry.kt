/*
 * Callable bound to one file entity that asks the service for that file's upload telemetry on
 * every invocation, with no caching.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

/** 读取该文件当前的上传遥测数据。 */
internal class FileUploadTelemetry(
    private val service: FileSyncService,
    private val entity: CardFileInfoEntity,
) {
    operator fun invoke(): FileSyncService.UploadTelemetry = service.uploadTelemetry(entity)
}
