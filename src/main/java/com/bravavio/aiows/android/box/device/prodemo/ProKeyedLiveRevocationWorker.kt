/*
 * Runs keyed live consent revocations in the background for one owner, either for one device or,
 * with device 0, for all of them. request stores a random UUID as both a pending marker and a
 * stamp, then enqueues unique network-bound work. The worker sends that UUID as the idempotency
 * key and deletes the marker only if it has not changed since. resume re-enqueues leftover markers
 * for the current owner, while pending and startStamp let callers see outstanding work and the
 * last stamps; pendingLock serializes marker writes against that compare-and-remove.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.gson.JsonObject
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.common.network.ApiClient
import java.util.UUID
import java.util.concurrent.CancellationException

internal class ProKeyedLiveRevocationWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val owner = inputData.getString(OWNER) ?: return Result.failure()
        val deviceId = inputData.getInt(DEVICE, 0)
        val preferences = preferences(applicationContext)
        val key = pendingKey(owner, deviceId)
        // With no marker, the revocation has already been confirmed and cleared, so there is
        // nothing to send.
        val stamp = preferences.getString(key, null) ?: return Result.success()
        // A marker that is not a UUID fails for good and stays stored.
        val requestId = runCatching { UUID.fromString(stamp) }.getOrNull() ?: return Result.failure()
        val gate = AccountEpochGates.get(applicationContext)
        // Without a current epoch for this owner, the work retries later instead of failing.
        val epoch = gate.capture(owner) ?: return Result.retry()
        val auth = HybridAuthManager.getInstance(applicationContext)
        // Each request first checks that the captured epoch is still valid, which ties the calls
        // to the account that was active at capture.
        val client = ProLiveClient(
            valid = { gate.isTokenValid(epoch) },
            bearer = auth::getAuthToken,
            baseUrl = ApiClient.BASE_URL
        )
        return try {
            val session = auth.tokenManager.getCurrentSession()
            // The token is refreshed first if the session is expiring soon or no token exists.
            if (session?.isExpiringSoon == true || auth.getAuthToken() == null) auth.refreshToken()
            if (deviceId > 0) {
                val revoked = client.keyedAgentLiveConsent(deviceId, false, idempotencyKey = requestId)
                // If the server still reports consent as enabled, check throws and the catch below
                // turns it into a retry.
                check(!revoked.enabled)
            } else {
                // Device ids of 0 or below revoke all consents and succeed only when the response
                // holds a JSON boolean "revoked" equal to true.
                val response: JsonObject = client.json(
                    "/v3/devices/agent-keyed-live-consent/revoke-all",
                    method = "POST",
                    idempotencyKey = requestId
                )
                val revoked = response.get("revoked")
                check(
                    revoked != null && revoked.isJsonPrimitive &&
                        revoked.asJsonPrimitive.isBoolean && revoked.asBoolean
                )
            }
            // Only clear the marker if no newer request replaced it meanwhile.
            val committed = synchronized(pendingLock) {
                // If request stored a new UUID during the call, the stamps differ, the newer
                // marker is kept, and the result is retry.
                preferences.getString(key, null) == stamp && preferences.edit().remove(key).commit()
            }
            if (committed) Result.success() else Result.retry()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            Result.retry()
        } finally {
            // The client is closed on success, retry and cancellation alike.
            client.close()
        }
    }

    companion object {
        private const val OWNER = "owner"
        private const val DEVICE = "device"
        /**
         * This lock spans only this process.
         */
        private val pendingLock = Any()

        /**
         * These hold the last stamps written for the whole account and for the device, and both
         * outlive the pending markers.
         */
        data class StartStamp(val account: String?, val device: String?)

        internal fun request(
            context: Context,
            deviceId: Int = 0,
            account: AccountEpochToken? = null
        ): Boolean {
            val gate = AccountEpochGates.get(context)
            // The owner comes from the given token, or else from the current snapshot; with
            // neither, nothing is queued.
            val owner = account?.ownerFingerprint ?: gate.snapshot().ownerFingerprint ?: return false
            val epoch = account ?: gate.capture(owner) ?: return false
            if (!gate.isTokenValid(epoch)) return false
            val preferences = preferences(context)
            val pending = synchronized(pendingLock) {
                val stamp = UUID.randomUUID().toString()
                // Validity is checked again inside the lock, and both keys are written in a single
                // commit.
                gate.isTokenValid(epoch) && preferences.edit()
                    .putString(pendingKey(owner, deviceId), stamp)
                    .putString(stampKey(owner, deviceId), stamp)
                    .commit()
            }
            // APPEND_OR_REPLACE chains this work after any existing run for the same owner and
            // device.
            if (pending) enqueue(context, owner, deviceId, ExistingWorkPolicy.APPEND_OR_REPLACE)
            return pending
        }

        internal fun resume(context: Context) {
            val owner = AccountEpochGates.get(context).snapshot().ownerFingerprint ?: return
            val prefix = pendingPrefix(owner)
            // Stamp keys start with "stamp|", so only pending markers match; for a prefix "B|o|",
            // the key "B|o|7" gives device 7.
            preferences(context).all.keys
                .filter { it.startsWith(prefix) }
                .mapNotNull { it.removePrefix(prefix).toIntOrNull() }
                .forEach { deviceId ->
                    enqueue(context, owner, deviceId, ExistingWorkPolicy.KEEP)
                }
        }

        internal fun pending(
            context: Context,
            deviceId: Int = 0,
            account: AccountEpochToken? = null
        ): Boolean {
            val owner = account?.ownerFingerprint ?: AccountEpochGates.get(context).snapshot().ownerFingerprint
                ?: return false
            val preferences = preferences(context)
            // An account-wide marker under device 0 counts as pending for every device.
            return preferences.contains(pendingKey(owner, 0)) ||
                preferences.contains(pendingKey(owner, deviceId))
        }

        internal fun startStamp(context: Context, deviceId: Int, account: AccountEpochToken): StartStamp? =
            synchronized(pendingLock) {
                val owner = account.ownerFingerprint
                val preferences = preferences(context)
                if (preferences.contains(pendingKey(owner, 0)) ||
                    preferences.contains(pendingKey(owner, deviceId))) {
                    // While any revocation is pending, no stamps are returned.
                    null
                } else {
                    StartStamp(
                        account = preferences.getString(stampKey(owner, 0), null),
                        device = preferences.getString(stampKey(owner, deviceId), null)
                    )
                }
            }

        private fun enqueue(context: Context, owner: String, deviceId: Int, policy: ExistingWorkPolicy) {
            val work = OneTimeWorkRequestBuilder<ProKeyedLiveRevocationWorker>()
                .setInputData(workDataOf(OWNER to owner, DEVICE to deviceId))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // Enqueue errors are ignored, and the stored marker can be picked up again by resume.
            runCatching {
                WorkManager.getInstance(context)
                    .enqueueUniqueWork("card-pro-keyed-live-revoke-$owner-$deviceId", policy, work)
            }
        }

        private fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("card_pro_keyed_live_revocations", Context.MODE_PRIVATE)

        /**
         * Including the base URL keeps markers for different servers apart.
         */
        private fun pendingPrefix(owner: String) = "${ApiClient.BASE_URL}|$owner|"

        private fun stampKey(owner: String, deviceId: Int) = "stamp|${pendingKey(owner, deviceId)}"

        private fun pendingKey(owner: String, deviceId: Int) = "${pendingPrefix(owner)}$deviceId"
    }
}
