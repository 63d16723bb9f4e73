package com.bravavio.aiows.android.box.filesync

/** 挂起等待提交结果。 */
internal suspend fun DeviceFileCatalog.GuardedDirectoryRead.awaitSubmission(): Boolean = submission.await()
