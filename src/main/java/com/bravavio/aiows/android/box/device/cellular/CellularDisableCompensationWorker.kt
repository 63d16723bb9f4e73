/*
 * Turns cellular upload back off on the server when a pending marker stored in SharedPreferences
 * still matches a recorded version. The marker is an int saved under a key. `schedule` enqueues
 * one unique job per device, owner fingerprint, generation and version, requiring a network
 * connection. `doWork` checks its input and the account token, and confirms the marker before
 * reading the server's enabled version. It disables upload only when that version equals the
 * baseline and the marker is unchanged, then clears the marker through `CellularPendingEnable`.
 */
package com.bravavio.aiows.android.box.device.cellular

import android.content.Context
import android.content.SharedPreferences
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiCallResult
import java.io.IOException
import java.util.concurrent.TimeUnit

class CellularDisableCompensationWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Invalid or stale input returns success, which ends the job for good. Only transient failures
     * return retry, so WorkManager reruns the job with backoff.
     */
    override suspend fun doWork(): Result {
        val deviceId = inputData.getInt(KEY_DEVICE_ID, 0)
        if (deviceId <= 0) return Result.success()
        val owner = inputData.getString("owner") ?: return Result.success()
        val baseline = inputData.getInt("failed_version", 0)
        val token = AccountEpochToken(inputData.getLong("generation", -1L), owner)
        if (baseline <= 0) return Result.success()
        // If the account epoch token is no longer valid, the job stops without touching the server
        // or the marker.
        if (!AccountEpochGates.get(applicationContext).isTokenValid(token)) return Result.success()
        val key = inputData.getString("pending_key") ?: return Result.success()
        val prefs = applicationContext.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
        // A missing marker reads as 0. A marker holding another version, such as 5 against a
        // baseline of 4, also means there is nothing left to compensate.
        if (prefs.getInt(key, 0) != baseline) return Result.success()
        val repository = CellularUploadRepository(owner = token)
        // Terminal failures end the job. Other failures and Unauthorized retry with exponential
        // backoff that starts at 30 seconds.
        return when (val current = repository.enabledVersion(deviceId)) {
            is ApiCallResult.Failure -> if (isTerminal(current.code)) Result.success() else Result.retry()
            ApiCallResult.Unauthorized -> Result.retry()
            is ApiCallResult.Success -> {
                val version = current.data
                // If the server already reports another version, only the marker is cleared, and
                // only while it still equals the baseline.
                if (version != baseline) clearPending(prefs, key, baseline) else {
                    // The marker is checked again after the network read, because it may have been
                    // cleared or replaced meanwhile. The `isStopped` check keeps a cancelled job
                    // from writing.
                    if (prefs.getInt(key, 0) != baseline || isStopped) return Result.success()
                    when (val disabled = repository.updateEnabled(deviceId, false, false)) {
                        is ApiCallResult.Success -> if (disabled.data.state.uploadEnabled) Result.retry() else clearPending(prefs, key, baseline)
                        is ApiCallResult.Failure -> if (isTerminal(disabled.code)) Result.success() else Result.retry()
                        ApiCallResult.Unauthorized -> Result.retry()
                    }
                }
            }
        }
    }

    /**
     * The range `version..version` removes the marker only if it equals `version`. A failed commit
     * surfaces as IOException and becomes retry.
     */
    private fun clearPending(prefs: SharedPreferences, key: String, version: Int): Result = try {
        CellularPendingEnable.clear(prefs, key, version..version); Result.success()
    } catch (e: IOException) { Result.retry() }

    /** Errors after which retrying cannot succeed. */
    private fun isTerminal(code: String?): Boolean =
        code == CellularErrorCodes.DEVICE_NOT_FOUND || code == CellularErrorCodes.NOT_SUPPORTED

    companion object {
        /**
         * This is the SharedPreferences file that `doWork` reads. The key inside it comes from the
         * job's input data.
         */
        const val PENDING_PREFS = "pro_uncertain_cellular_enable"
        private const val KEY_DEVICE_ID = "device_id"
        fun schedule(context: Context, deviceId: Int, owner: AccountEpochToken, version: Int, pendingKey: String) {
            if (deviceId <= 0) return
            val request = OneTimeWorkRequest.Builder(CellularDisableCompensationWorker::class.java)
                .setInputData(Data.Builder().putInt(KEY_DEVICE_ID, deviceId).putInt("failed_version", version).putString("pending_key", pendingKey).putString("owner", owner.ownerFingerprint).putLong("generation", owner.generation).build())
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP ignores a second schedule while a job with the same name is still pending.
            WorkManager.getInstance(context).enqueueUniqueWork(workName(deviceId, owner, version), ExistingWorkPolicy.KEEP, request)
        }
        fun cancel(context: Context, deviceId: Int, owner: AccountEpochToken, version: Int) {
            if (deviceId <= 0) return
            WorkManager.getInstance(context).cancelUniqueWork(workName(deviceId, owner, version))
        }
        /**
         * For example, device 7, fingerprint "ab", generation 3 and version 4 give
         * "cellular_disable_compensation_7_ab_3_4". `cancel` must pass the same four values.
         */
        private fun workName(deviceId: Int, owner: AccountEpochToken, version: Int): String =
            "cellular_disable_compensation_${deviceId}_${owner.ownerFingerprint}_${owner.generation}_$version"
    }
}
