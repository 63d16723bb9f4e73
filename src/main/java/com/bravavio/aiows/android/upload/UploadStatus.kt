/*
 * Status values stored as plain strings in upload_task.status and compared by the adapter and the
 * DAO queries.
 */
package com.bravavio.aiows.android.upload

object UploadStatus {
    const val PENDING = "PENDING"
    const val AWAITING_REVIEW = "AWAITING_REVIEW"
    const val UPLOADING = "UPLOADING"
    const val OSS_UPLOADED = "OSS_UPLOADED"
    const val UPLOADED = "UPLOADED"
    const val FAILED = "FAILED"
}
