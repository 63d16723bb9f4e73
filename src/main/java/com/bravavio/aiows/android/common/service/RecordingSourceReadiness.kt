package com.bravavio.aiows.android.common.service

import android.content.Context
import com.bravavio.aiows.android.upload.UploadDatabase

/** Whether an owner's phone sources still wait in the upload queue. */
internal object RecordingSourceReadiness {
    private val OPEN = setOf("PENDING", "UPLOADING", "OSS_UPLOADED")

    suspend fun ownerHasWork(context: Context, owner: String): Boolean =
        UploadDatabase.getInstance(context).uploadTaskDao().getAllTasks()
            .any { it.uploadOwner == owner && it.status in OPEN }
}
