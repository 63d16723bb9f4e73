package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.log.TransferLogBatchIdentity
import com.bravavio.aiows.android.db.HeraLedgerDatabase

import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Rebuilds the ordered upload queue of device files after the app or the network comes back, after
 * a failed file and after an account's MR20 evidence is ready: it binds [FileSyncService] and hands
 * it the box rows of the signed-in owner that have not finished their cloud pipeline.
 */
class BoxRecoveryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /** The transfer batch that scheduled this run, carried into the service's diagnostic log. */
    internal val diagnosticIdentity: TransferLogBatchIdentity? = batchIdentityFrom(params.inputData)

    /** A bound service together with the connection that must be unbound when done. */
    data class BoundFileSyncService(
        val service: FileSyncService,
        val connection: ServiceConnection,
    )

    override suspend fun doWork(): Result {
        val owner = AccountEpochGates.get(applicationContext).snapshot().ownerFingerprint
            ?: return Result.success()
        // A run scheduled for another account is dropped: the new account schedules its own.
        val scheduledOwner = inputData.getString(KEY_OWNER)
        if (scheduledOwner != null && scheduledOwner != owner) return Result.success()
        val pending = HeraLedgerDatabase.getInstance(applicationContext).cardFileInfoEntityDao().queryAll()
            .filter { it.isPendingBoxUpload() && it.isCloudPipelineEligibleForOwner(owner) }
        if (pending.isEmpty()) return Result.success()
        val bound = bindFileSyncServiceForRequest(Intent(applicationContext, FileSyncService::class.java))
            ?: return Result.retry()
        return try {
            val admission = requestOrderedQueueRebuildAdmission(bound, pending)
            Log.i(TAG, "ordered queue rebuild: ${admission.status} (${pending.size} rows, attempt=$runAttemptCount)")
            when (BoxOrderedQueueAdmissionMapper.toWorkerOutcome(admission.status)) {
                WorkerAdmissionOutcome.SUCCESS -> Result.success()
                WorkerAdmissionOutcome.RETRY -> Result.retry()
            }
        } finally {
            safeUnbind(bound.connection)
        }
    }

    /** Starts and binds the service; null when the bind is refused, fails or times out. */
    internal suspend fun bindFileSyncService(serviceIntent: Intent): BoundFileSyncService? =
        withContext(Dispatchers.Main.immediate) {
            val connectionRef = Ref.ObjectRef<ServiceConnection?>()
            val bound = withTimeoutOrNull(BIND_TIMEOUT_MS) {
                suspendCancellableCoroutine<BoundFileSyncService?> { continuation ->
                    val connection = BoundServiceConnection(continuation, this@BoxRecoveryWorker, connectionRef)
                    connectionRef.element = connection
                    ContextCompat.startForegroundService(applicationContext, serviceIntent)
                    if (!applicationContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
                        safeUnbind(connection)
                        continuation.resume(null)
                    }
                }
            }
            // A timed-out bind still holds its connection.
            if (bound == null) connectionRef.element?.let(::safeUnbind)
            bound
        }

    /** Unbinds, ignoring a connection that is no longer registered. */
    internal fun safeUnbind(connection: ServiceConnection) {
        try {
            applicationContext.unbindService(connection)
        } catch (_: IllegalArgumentException) {
        }
    }

    companion object {
        private const val TAG = "BoxRecoveryWorker"
        private const val WORK_NAME = "box_recovery"
        private const val RETRY_WORK_NAME = "box_recovery_retry"
        private const val BIND_TIMEOUT_MS = 10_000L
        private const val RETRY_DELAY_SECONDS = 30L
        private const val KEY_OWNER = "owner"
        private const val KEY_TASK_ID = "batch_task_id"
        private const val KEY_ATTEMPT_ID = "batch_attempt_id"
        private const val KEY_FILE_TOKENS = "batch_file_tokens"

        fun schedule(context: Context) {
            enqueue(context, WORK_NAME, ExistingWorkPolicy.KEEP)
        }

        fun scheduleOnAppForeground(context: Context) {
            enqueue(context, WORK_NAME, ExistingWorkPolicy.KEEP)
        }

        /** The API became reachable again: a waiting run starts now instead of after its backoff. */
        fun scheduleOnApiNetworkRecovery(context: Context) {
            enqueue(context, WORK_NAME, ExistingWorkPolicy.REPLACE)
        }

        fun scheduleOrderedQueueRecovery(context: Context, identity: TransferLogBatchIdentity? = null) {
            enqueue(context, WORK_NAME, ExistingWorkPolicy.KEEP, identity)
        }

        /** A failed file is retried once the delay has passed. */
        fun scheduleRetry(context: Context, identity: TransferLogBatchIdentity?) {
            enqueue(context, RETRY_WORK_NAME, ExistingWorkPolicy.REPLACE, identity, RETRY_DELAY_SECONDS)
        }

        /** Runs for the token's owner only; the returned operation reports the enqueue. */
        fun scheduleOnMr20EvidenceReady(context: Context, token: AccountEpochToken): Operation =
            enqueue(context, WORK_NAME, ExistingWorkPolicy.REPLACE, owner = token.ownerFingerprint)

        /** Cancels every pending run; returns once WorkManager has applied the cancel. */
        suspend fun cancelForAccountSwitch(context: Context) {
            val workManager = WorkManager.getInstance(context.applicationContext)
            workManager.cancelUniqueWork(WORK_NAME).result.await()
            workManager.cancelUniqueWork(RETRY_WORK_NAME).result.await()
        }

        private fun enqueue(
            context: Context,
            name: String,
            policy: ExistingWorkPolicy,
            identity: TransferLogBatchIdentity? = null,
            delaySeconds: Long = 0L,
            owner: String? = null,
        ): Operation {
            val input = Data.Builder()
            owner?.let { input.putString(KEY_OWNER, it) }
            identity?.let {
                input.putString(KEY_TASK_ID, it.taskId)
                input.putInt(KEY_ATTEMPT_ID, it.attemptId)
                input.putStringArray(KEY_FILE_TOKENS, it.fileTokens.toTypedArray())
            }
            val request = OneTimeWorkRequest.Builder(BoxRecoveryWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, RETRY_DELAY_SECONDS, TimeUnit.SECONDS)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setInputData(input.build())
                .build()
            return WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(name, policy, request)
        }

        private fun batchIdentityFrom(data: Data): TransferLogBatchIdentity? {
            val taskId = data.getString(KEY_TASK_ID) ?: return null
            return TransferLogBatchIdentity(
                taskId = taskId,
                attemptId = data.getInt(KEY_ATTEMPT_ID, 0),
                fileTokens = data.getStringArray(KEY_FILE_TOKENS)?.toSet().orEmpty(),
            )
        }
    }
}
