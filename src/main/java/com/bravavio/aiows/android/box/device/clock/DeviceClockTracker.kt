/*
 * Builds clock sync requests for a device session and tracks the one request awaiting
 * acknowledgement. Callers prepare a context and arm it when sending. They then confirm it with an
 * elapsed-time reading on acknowledgement, expire it by sync id, or drop it through writeFailed.
 * prepare returns null for the identity last armed and for a session claimed as untracked. The
 * fields have no synchronization.
 */
package com.bravavio.aiows.android.box.device.clock

import com.bravavio.aiows.android.box.device.DeviceSessionIdentity
import com.bravavio.aiows.android.common.network.bean.DeviceClockSyncRequest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Owns at most one unconfirmed sync per physical-device epoch.
 * Elapsed time confirms transport ownership; it is never converted into Device
 * RTC fields or exposed as a raw timestamp.
 */
class DeviceClockTracker(
    private val ackTimeoutMs: Long = 10_000L,
    private val nextId: () -> String = { UUID.randomUUID().toString() }
) {
    companion object {
        private val RTC_FORMAT = DateTimeFormatter.ofPattern("uuuuMMddHHmmss")
    }

    // Last armed identity; it stays set after confirm or expire, so prepare will not build another
    // request for it.
    private var attempted: ClockSyncIdentity? = null
    // Session claimed through claimUntracked; prepare refuses requests for it.
    private var untrackedSession: DeviceSessionIdentity? = null
    // The single armed context still awaiting acknowledgement, expiry or write failure.
    private var pending: DeviceClockContext? = null

    fun prepare(
        identity: ClockSyncIdentity,
        instant: Instant,
        zone: ZoneId,
        elapsedMs: Long
    ): DeviceClockContext? {
        if (identity.deviceId <= 0 || identity == attempted ||
            identity.session == untrackedSession
        ) return null
        // Taking the offset at the instant keeps the RTC string and offset seconds consistent when
        // the zone's offset changes.
        val offset = zone.rules.getOffset(instant)
        return DeviceClockContext(identity, DeviceClockSyncRequest(
            nextId(), identity.session.normalizedMac, requireNotNull(identity.session.deviceType.apiValue),
            RTC_FORMAT.format(instant.atOffset(offset)), instant.toEpochMilli(),
            offset.totalSeconds, zone.id, "unconfirmed", null
        ), elapsedMs)
    }

    fun claimUntracked(session: DeviceSessionIdentity): Boolean {
        // Claims only a session that is neither already claimed nor the session of the last armed
        // identity.
        if (session != untrackedSession && session != attempted?.session) {
            untrackedSession = session; return true
        }
        return false
    }

    fun releaseUnsubmittedUntracked(session: DeviceSessionIdentity) {
        if (untrackedSession == session) untrackedSession = null
    }
    // A pending context from a different identity is cleared and returned as unconfirmed; for the
    // same identity it stays pending and null is returned.
    fun abandonPreviousSession(identity: ClockSyncIdentity): DeviceClockContext? =
        pending?.takeIf { it.identity != identity }
            ?.also { pending = null }
            ?.copy(stage = "unconfirmed")

    fun arm(context: DeviceClockContext) { attempted = context.identity; pending = context }
    fun writeFailed(context: DeviceClockContext) {
        // Matching on the sync id keeps a stale failure from clearing a newer armed request.
        if (pending?.request?.clock_sync_id == context.request.clock_sync_id) pending = null
    }

    fun confirm(identity: ClockSyncIdentity?, elapsedMs: Long): DeviceClockContext? {
        val current = pending?.takeIf { it.identity == identity } ?: return null
        val elapsed = elapsedMs - current.sentElapsedMs
        // For example, a request sent at elapsed 5000 and acknowledged at 7000 gives 2000, which
        // passes the default 10000 limit; a negative or late reading returns null and leaves the
        // request pending.
        if (elapsed !in 0..ackTimeoutMs) return null
        pending = null
        // The acknowledgement time is the request time plus the monotonic elapsed time.
        val ackedAt = current.request.requested_at_ms + elapsed
        return current.copy(
            request = current.request.copy(confirmed_at_ms = ackedAt, result = "confirmed"),
            stage = "confirmed"
        )
    }

    fun expire(clockSyncId: String): DeviceClockContext? {
        // Only the pending request with this id expires, and attempted stays set.
        val current = pending?.takeIf { it.request.clock_sync_id == clockSyncId } ?: return null
        pending = null
        return current.copy(stage = "unconfirmed")
    }
}
