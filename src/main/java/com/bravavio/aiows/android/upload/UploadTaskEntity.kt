/*
 * Defines the Room table "upload_tasks", where each row tracks one file upload by its taskId, with
 * the local path, the status string, the retry count and the cloud result fields.
 */
package com.bravavio.aiows.android.upload

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Room builds both indexes, so lookups by status alone, or by status and upload_type together, can
 * use an index.
 */
@Entity(
    tableName = "upload_tasks",
    indices = [Index(value = ["status", "upload_type"]), Index(value = ["status"])]
)
data class UploadTaskEntity(
    @PrimaryKey
    val taskId: String,

    val localFilePath: String,

    val cardId: String,

    val status: String,

    val cloudUrl: String? = null,

    val retryCount: Int = 0,

    val failureReason: String? = null,

    val fileSizeBytes: Long = 0L,

    val md5Checksum: String? = null,

    @ColumnInfo(name = "created_at")
    val createdAt: Long = System.currentTimeMillis(),

    @ColumnInfo(name = "updated_at")
    val updatedAt: Long = System.currentTimeMillis(),

    @ColumnInfo(name = "upload_type")
    val uploadType: String = "PHONE",

    @ColumnInfo(name = "object_key")
    val objectKey: String? = null,

    @ColumnInfo(name = "recording_session_id")
    val recordingSessionId: String? = null,

    @ColumnInfo(name = "note")
    val note: String? = null,

    @ColumnInfo(name = "recording_source")
    val recordingSource: Int? = null,

    @ColumnInfo(name = "upload_owner")
    val uploadOwner: String? = null,

    @ColumnInfo(name = "owned_upload_id")
    val ownedUploadId: String? = null,

    @ColumnInfo(name = "upload_content_type")
    val uploadContentType: String? = null
)
