/*
 * Suspend callback for upload responses, bound to one file entity; each invocation fetches the
 * owner fingerprint afresh and returns the service's authorization-refresh Boolean.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

/** 上传响应的鉴权刷新回调：以调用时的 owner 指纹刷新云端授权。 */
internal class FileUploadResponseRefresh(
    private val service: FileSyncService,
    private val entity: CardFileInfoEntity,
) {
    suspend operator fun invoke(): Boolean {
        val snapshot = service.currentOwnerFingerprint()
        return service.refreshCloudAuthorization(entity, snapshot)
    }
}
