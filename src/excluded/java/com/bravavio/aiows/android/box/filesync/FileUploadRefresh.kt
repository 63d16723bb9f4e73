/*
 * Suspend callback bound to one file entity: each call reads the current owner fingerprint, so
 * owner changes after construction are seen, and returns the service's refresh result.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

/** 鉴权刷新回调：以调用时的 owner 指纹刷新云端授权。 */
internal class FileUploadRefresh(
    private val service: FileSyncService,
    private val entity: CardFileInfoEntity,
) {
    suspend operator fun invoke(): Boolean {
        val snapshot = service.currentOwnerFingerprint()
        return service.refreshCloudAuthorization(entity, snapshot)
    }
}
