package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.HeraLedgerDatabase

/**
 * 按 deviceFileKey 查 card_file_info 中的音频路径。
 * 找不到返回 null
 */
internal suspend fun FileSyncCoordinator.queryLedgerAudioPath(deviceFileKey: String): String? =
    HeraLedgerDatabase.getInstance(context.applicationContext)
        .cardFileInfoEntityDao()
        .queryByDeviceFileKey(deviceFileKey)
        ?.audioFilePath
