/*
 * Room DAO over the upload_task table, which holds one row per upload and moves it through the
 * UploadStatus values. A worker claims a row with saveOwnedGrant, which sets uploadOwnerId only
 * while it is null. markUploaded, markFinalFailure and the transient and retryable failure updates
 * later clear that owner. sourceSnapshotStatus keeps the status seen at claim time, and every
 * status-changing update sets it back to NULL. Timestamps are epoch milliseconds, defaulted from
 * the clock when each Kotlin call is made.
 */
package com.bravavio.aiows.android.upload

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface UploadTaskDao {

    /**
     * REPLACE means inserting a task whose primary key already exists overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(task: UploadTaskEntity)

    @Update
    suspend fun update(task: UploadTaskEntity)

    /**
     * Takes the oldest PENDING row, so pending tasks are served in creation order; returns null
     * when none are pending.
     */
    @Query("SELECT * FROM upload_task WHERE status = 'PENDING' ORDER BY createdAt ASC LIMIT 1")
    suspend fun getNextPendingTask(): UploadTaskEntity?

    @Query("SELECT * FROM upload_task WHERE uploadType = 'LONG_RECORDING' AND recordingSessionId = :sessionId AND status IN ('PENDING', 'AWAITING_REVIEW', 'UPLOADING', 'OSS_UPLOADED', 'FAILED') ORDER BY createdAt DESC LIMIT 1")
    suspend fun getActiveTaskByRecordingSessionId(sessionId: String): UploadTaskEntity?

    @Query("SELECT * FROM upload_task WHERE taskId = :taskId LIMIT 1")
    suspend fun getTask(taskId: String): UploadTaskEntity?

    @Query("SELECT * FROM upload_task WHERE cardId = :cardId AND status = 'UPLOADED' ORDER BY createdAt DESC LIMIT 1")
    suspend fun getTaskByCardId(cardId: String): UploadTaskEntity?

    @Query("SELECT * FROM upload_task ORDER BY createdAt DESC")
    suspend fun getAllTasks(): List<UploadTaskEntity>

    /**
     * uploadOwnerId, retryCount and objectKey stay as they are; only status, error and snapshot
     * change.
     */
    @Query("UPDATE upload_task SET status = :status, sourceSnapshotStatus = NULL, lastError = NULL, updatedAt = :updatedAt WHERE taskId = :taskId")
    suspend fun updateStatus(
        taskId: String,
        status: String,
        updatedAt: Long = System.currentTimeMillis()
    )

    @Query("UPDATE upload_task SET objectKey = :objectKey, updatedAt = :updatedAt WHERE taskId = :taskId")
    suspend fun updateObjectKey(
        taskId: String,
        objectKey: String,
        updatedAt: Long = System.currentTimeMillis()
    )

    /**
     * This is the claim step. The WHERE clause lets it succeed only on an unowned PENDING or
     * UPLOADING row, so once one caller has written its owner, a second caller for the same row
     * changes nothing. updatedAt is computed in SQL by converting julianday to Unix epoch
     * milliseconds.
     */
    @Query("""
        UPDATE upload_task
        SET uploadOwnerId = :owner,
            sourceSnapshotStatus = status,
            uploadId = :uploadId,
            objectKey = :objectKey,
            contentType = :contentType,
            lastError = NULL,
            updatedAt = CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER)
        WHERE taskId = :taskId AND uploadOwnerId IS NULL AND status IN ('PENDING', 'UPLOADING')
    """)
    /**
     * Returns the number of rows changed: 1 when the grant was stored, and 0 when the row is
     * missing, already owned or in another status.
     */
    suspend fun saveOwnedGrant(
        taskId: String,
        owner: String,
        uploadId: String,
        objectKey: String,
        contentType: String
    ): Int

    /**
     * Writes source only once; later calls leave an existing value alone.
     */
    @Query("UPDATE upload_task SET source = :source WHERE taskId = :taskId AND source IS NULL")
    suspend fun recordSourceIfUnknown(taskId: String, source: Int)

    /**
     * Counts toward retryCount and frees the owner so that a later claim can pick the task up.
     */
    @Query("UPDATE upload_task SET status = :status, sourceSnapshotStatus = NULL, uploadOwnerId = NULL, lastError = :reason, retryCount = retryCount + 1, updatedAt = :updatedAt WHERE taskId = :taskId")
    suspend fun recordTransientFailure(
        taskId: String,
        status: String,
        reason: String,
        updatedAt: Long = System.currentTimeMillis()
    )

    /**
     * Acts on every owned UPLOADING row that has an objectKey, not on one task. It keeps the
     * status and objectKey, drops the owner, sets a fixed message and bumps retryCount. Owned rows
     * without an objectKey are left untouched.
     */
    @Query(
        "UPDATE upload_task SET status = 'UPLOADING', " +
            "sourceSnapshotStatus = NULL, " +
            "uploadOwnerId = NULL, " +
            "lastError = 'previous upload was interrupted; ready to resume safely', " +
            "retryCount = retryCount + 1, updatedAt = :updatedAt " +
            "WHERE status = 'UPLOADING' AND uploadOwnerId IS NOT NULL AND objectKey IS NOT NULL"
    )
    /**
     * Returns how many rows were reset.
     */
    suspend fun resetStuckUploadingTasks(updatedAt: Long = System.currentTimeMillis()): Int

    // Only an ownerless UPLOADING task without a complete grant is moved back for retry.
    @Query(
        "UPDATE upload_task SET status = :status, " +
            "sourceSnapshotStatus = NULL, " +
            "uploadOwnerId = NULL, " +
            "lastError = :reason, " +
            "retryCount = retryCount + 1, updatedAt = :updatedAt " +
            "WHERE taskId = :taskId AND status = 'UPLOADING' AND uploadOwnerId IS NULL " +
            "AND (objectKey IS NULL OR uploadId IS NULL)"
    )
    /**
     * status defaults to PENDING. When the guard fails, e.g. the row has an owner or has both
     * objectKey and uploadId, nothing changes.
     */
    suspend fun recordRetryableFailure(
        taskId: String,
        reason: String,
        status: String = UploadStatus.PENDING,
        updatedAt: Long = System.currentTimeMillis()
    )

    /**
     * Unlike the transient path, neither retryCount nor uploadOwnerId changes.
     */
    @Query("UPDATE upload_task SET status = :status, sourceSnapshotStatus = NULL, lastError = :reason, updatedAt = :updatedAt WHERE taskId = :taskId")
    suspend fun recordEnvironmentalFailure(
        taskId: String,
        status: String,
        reason: String,
        updatedAt: Long = System.currentTimeMillis()
    )

    /**
     * Leaves uploadOwnerId and lastError as they are.
     */
    @Query("UPDATE upload_task SET status = :status, sourceSnapshotStatus = NULL, updatedAt = :updatedAt WHERE taskId = :taskId")
    suspend fun markOssUploaded(
        taskId: String,
        status: String = UploadStatus.OSS_UPLOADED,
        updatedAt: Long = System.currentTimeMillis()
    )

    /**
     * Final success frees the owner and clears the error.
     */
    @Query("UPDATE upload_task SET status = :status, sourceSnapshotStatus = NULL, uploadOwnerId = NULL, lastError = NULL, updatedAt = :updatedAt WHERE taskId = :taskId")
    suspend fun markUploaded(
        taskId: String,
        status: String = UploadStatus.UPLOADED,
        updatedAt: Long = System.currentTimeMillis()
    )

    /**
     * uploadOwnerId is not cleared, so a row still owned when reset cannot be claimed again by
     * saveOwnedGrant.
     */
    @Query("UPDATE upload_task SET status = :status, sourceSnapshotStatus = NULL, lastError = NULL, retryCount = 0, updatedAt = :updatedAt WHERE taskId = :taskId")
    suspend fun resetForRetry(
        taskId: String,
        status: String = UploadStatus.PENDING,
        updatedAt: Long = System.currentTimeMillis()
    )

    /**
     * Does not increment retryCount.
     */
    @Query("UPDATE upload_task SET status = :status, sourceSnapshotStatus = NULL, uploadOwnerId = NULL, lastError = :reason, updatedAt = :updatedAt WHERE taskId = :taskId")
    suspend fun markFinalFailure(
        taskId: String,
        reason: String,
        status: String = UploadStatus.FAILED,
        updatedAt: Long = System.currentTimeMillis()
    )

    @Query("DELETE FROM upload_task WHERE taskId = :taskId")
    suspend fun delete(taskId: String)

    @Query("SELECT * FROM upload_task WHERE status = :status ORDER BY createdAt DESC")
    suspend fun getTasksByStatus(status: String): List<UploadTaskEntity>

    @Query("DELETE FROM upload_task")
    suspend fun deleteAll()

    /**
     * Counts PENDING rows only; AWAITING_REVIEW and the other statuses are excluded.
     */
    @Query("SELECT COUNT(*) FROM upload_task WHERE status = 'PENDING'")
    suspend fun getPendingCount(): Int

}
