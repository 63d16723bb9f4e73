/*
 * Runs the device binding processor in the background until the current user has no server work
 * left. schedule enqueues a network-bound request under a unique name. doWork processes once and
 * asks WorkManager to retry while work remains. cancel drops the request by the same name.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

class DeviceBindingRecoveryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val processor = DeviceBindingProcessor.getInstance(applicationContext)
        // The attempt count tags each pass, for example worker/0 and then worker/1 after one
        // retry.
        processor.process("worker/${runAttemptCount}")
        return if (processor.hasActionableServerWorkForCurrentUser()) {
            Result.retry()
        } else {
            Result.success()
        }
    }

    companion object {
        private const val WORK_NAME = "device_binding_recovery"

        fun schedule(context: Context) {
            // Retries back off exponentially from 30 seconds and run only with a connected
            // network.
            val request = OneTimeWorkRequest.Builder(DeviceBindingRecoveryWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP leaves a queued or running request in place, so repeated schedule calls do not
            // stack.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
