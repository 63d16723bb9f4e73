/*
 * Fetches, off the main thread, a hint that another phone holds the device, and formats such hints
 * for display. fetch gives up when BLE isn't ready, no owner is set, or this phone already has a
 * control session; it then tries the cache before a budgeted network call. Owner identity is
 * rechecked after the suspending steps, and the hint must pass isUsable.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import android.os.SystemClock
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.InstallationId
import com.bravavio.aiows.android.common.clientstatus.ClientStatusOwner
import com.bravavio.aiows.android.common.clientstatus.ClientStatusSync
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.ApiClient
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.awaitResponse

object OtherPhoneConnectionHintClient {
    internal data class Observation(val hint: OtherPhoneConnectionHint, val requestedAt: Long, val owner: ClientStatusOwner) {
        /**
         * Counts validity from requestedAt on the monotonic clock; e.g. 30 seconds validity
         * requested 5000 ms ago leaves 25000, and it never goes below zero.
         */
        fun remainingMillis(): Long = (hint.validForSeconds * 1000L - (SystemClock.elapsedRealtime() - requestedAt)).coerceAtLeast(0L)
    }
    private val budget = OtherPhoneHintQueryBudget()
    private val cache = OtherPhoneHintCache()

    fun connected(deviceId: Int) {
        cache.connected(deviceId)
    }

    /**
     * False when no manager or bound summary exists; true only when the active bound device
     * matches and a control session is open.
     */
    private fun locallyConnected(deviceId: Int): Boolean {
        val manager = BleDeviceManager.peekInstance() ?: return false
        val summary = manager.activeBoundSummary() ?: return false

        return summary.deviceId == deviceId && manager.currentDeviceControlSession() != null
    }

    internal suspend fun fetch(context: Context, deviceId: Int): Observation? = withContext(Dispatchers.IO) {
        if (!PermissionManager(context).isReadyForBle()) return@withContext null
        val owner = ClientStatusSync.currentOwner(context) ?: return@withContext null
        val requestedAt = SystemClock.elapsedRealtime()
        // Keys cache and budget lookups by owner, so each owner has separate entries.
        val key = "${owner.environment}:${owner.generation}:${owner.fingerprint}"
        if (locallyConnected(deviceId)) return@withContext null
        // A cache hit ends the call either way: an owner change since the start yields null rather
        // than a network retry.
        cache.reuse(key, deviceId, requestedAt)
            ?.let { cached ->
                return@withContext if (ClientStatusSync.currentOwner(context) == owner) {
                    Observation(cached.hint, cached.requestedAt, owner)
                } else {
                    null
                }
            }

        // Only a cache miss reaches the budget; a refusal returns null with no request sent.
        if (!budget.acquire(key, deviceId, requestedAt)) return@withContext null

        val hint = runCatching {
            val call = ApiClient.apiService.otherPhoneConnectionHint(
                OtherPhoneConnectionHintRequest(deviceId, InstallationId.get(context)),
                AccountEpochToken(owner.generation, owner.fingerprint)
            )
            // A stalled response becomes null after two seconds; runCatching turns thrown errors
            // into null too.
            call.timeout().timeout(2L, TimeUnit.SECONDS)
            withTimeoutOrNull(2000L) { call.awaitResponse() }
                ?.takeIf { it.isSuccessful }
                ?.body()?.takeIf { it.success }?.data
                ?.displayHint(deviceId, SystemClock.elapsedRealtime() - requestedAt)
        }.getOrNull()
            ?.takeIf { ClientStatusSync.currentOwner(context) == owner &&
                it.isUsable(deviceId, SystemClock.elapsedRealtime() - requestedAt) }
                ?: return@withContext null

        // The cached hint stays reusable only while the same owner is active and no local session exists.
        cache.remember(
            OtherPhoneHintCache.Entry(key, hint, requestedAt),
            stillUnreachable = {
                ClientStatusSync.currentOwner(context) == owner && !locallyConnected(deviceId)
            }
        )
        // Rechecks after remember, since a local session or owner switch may have appeared during
        // it.
        if (!locallyConnected(deviceId) && ClientStatusSync.currentOwner(context) == owner) Observation(hint, requestedAt, owner) else null
    }

    fun message(context: Context, hint: OtherPhoneConnectionHint): String {
        // Falls back to a platform name when the model is missing or blank.
        val model = hint.phoneModel?.trim()?.takeIf(String::isNotEmpty) ?: if (hint.platform == "ios") "iPhone" else "Android"
        val instant = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
            .withLocale(AppLocaleResolver.effectiveLocale())
            .withZone(ZoneId.systemDefault()).format(Instant.parse(hint.lastConfirmedAt))
        // Historical hints use a separate string; both take the model and the short localized time
        // in the device's zone.
        return if (hint.historical) {
            context.getString(R.string.other_phone_connection_history_detail, model, instant)
        } else {
            context.getString(R.string.other_phone_connection_detail, model, instant)
        }
    }
}
