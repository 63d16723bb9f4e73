/*
 * Runs queued audio uploads as a WorkManager coroutine job: doWork hands the upload manager's
 * stuck-task recovery and next-task calls to dispatchAudioUploadWork and turns the returned
 * outcome into a Result. A returned transient failure, and a thrown exception when the failure
 * policy allows a retry, go through retryWithCappedBackoff. Past the attempt count the policy
 * picks, that path swaps WorkManager backoff for a separately scheduled run.
 */
package com.bravavio.aiows.android.upload

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode

/**
 * WorkManager worker for background upload processing.
 */
internal class AudioUploadWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "AudioUploadWorker"
    }

    override suspend fun doWork(): Result {
        Log.d(
            TAG,
            "AudioUploadWorker started (attempt=${runAttemptCount})",
        )

        // Lazy, so the manager is fetched only when a lambda or a retry path needs it; in
        // local-only mode dispatch returns before calling either lambda.
        val uploadManager by lazy { AudioUploadManager.getInstance(applicationContext) }

        return try {
            val localOnly = DeviceTransferLocalTestMode.enabled

            when (
                dispatchAudioUploadWork(
                    localOnly = localOnly,
                    recoverStuckTasks = { uploadManager.recoverStuckUploadingTasks() },
                    processNextTask = { uploadManager.processNextTask() },
                )
            ) {
                AudioUploadWorkOutcome.COMPLETE -> Result.success()
                AudioUploadWorkOutcome.RETRY ->
                    retryWithCappedBackoff {
                        uploadManager.scheduleCappedUploadRetry()
                    }
                // Paused work, local-only mode included, is retried under WorkManager's own
                // backoff, not the capped schedule.
                AudioUploadWorkOutcome.PAUSED -> Result.retry()
            }
        } catch (e: Exception) {
            Log.e(TAG, "AudioUploadWorker failed: ${e.message}")
            // When the policy declines, the exception ends this work as failed with no retry.
            if (UploadFailurePolicy.shouldWorkerRetryTransientFailure()) {
                retryWithCappedBackoff {
                    uploadManager.scheduleCappedUploadRetry()
                }
            } else {
                Result.failure()
            }
        }
    }

    /**
     * Returns success only after scheduleCapped enqueued a follow-up run; a stopped worker, an
     * attempt count the policy leaves alone, or a throwing enqueue all yield Result.retry().
     */
    private fun retryWithCappedBackoff(scheduleCapped: () -> Unit): Result {
        if (!isStopped &&
            UploadFailurePolicy.shouldRescheduleInsteadOfBackoff(runAttemptCount)
        ) {
            return try {
                scheduleCapped()
                Log.i(
                    TAG,
                    "Upload backoff capped at attempt=$runAttemptCount; next run in 240s",
                )
                // Success ends this run without WorkManager backoff, so the next attempt relies on
                // the run that scheduleCapped enqueued.
                Result.success()
            } catch (e: Exception) {
                Log.w(TAG, "Capped upload retry enqueue failed, fall back to WorkManager backoff: ${e.message}")
                Result.retry()
            }
        }
        return Result.retry()
    }
}
