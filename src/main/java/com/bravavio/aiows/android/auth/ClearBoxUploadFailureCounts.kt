package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.box.filesync.BoxUploadFailureCountStore

/** 清理盒子文件上传失败计数 */
internal suspend fun clearBoxUploadFailureCounts(appContext: Context) {
    // 账户切换时删除全部上传失败计数。
    BoxUploadFailureCountStore.clearAll(appContext)
}
