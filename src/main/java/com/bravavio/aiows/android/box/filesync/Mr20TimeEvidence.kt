/*
 * Turns the RTC stamp in an MR20 recording's file name into a confirmed meeting time, using the
 * device's clock-sync contexts. resolve checks the origin and the file, then narrows the contexts
 * to this owner, device and MAC. It then picks one confirmed sync, either by the origin's sync id
 * or by the request-time window that holds the meeting. Any failed check or thrown exception gives
 * null.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.clock.DeviceClockContext
import com.bravavio.aiows.android.box.device.clock.DeviceClockRecordingTime
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRtc
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

internal object Mr20TimeEvidence {
    private const val DAY = 24L * 60L * 60L * 1000L
    /**
     * The meeting may be at most ten minutes after the observation time.
     */
    private const val FUTURE_GRACE = 10L * 60L * 1000L
    private const val EARLIEST = 1_577_836_800_000L
    /**
     * RTC text that does not match this pattern throws, so resolve returns null.
     */
    private val format = DateTimeFormatter.ofPattern("uuuu-MM-dd HH-mm-ss")

    fun resolve(
        owner: String,
        mac: String,
        key: String,
        fileName: String,
        stoppedAtMs: Long,
        origin: Mr20RecordingOrigin?,
        contexts: List<DeviceClockContext>,
        nowMs: Long = System.currentTimeMillis(),
    ): Mr20TimeProposal? = runCatching {
        origin ?: return@runCatching null
        // The origin needs an environment, a positive device id and observation time, a stop time
        // no earlier than the observation, and an observation within a day of now.
        if (
            origin.environment.isBlank() ||
            origin.deviceId <= 0 ||
            origin.observedAtMs <= 0L ||
            stoppedAtMs < origin.observedAtMs ||
            origin.observedAtMs > add(nowMs, DAY)
        ) {
            return@runCatching null
        }
        val parsed = Mr20SessionFile.parse(fileName) ?: return@runCatching null
        if (parsed.sessionKey != key) return@runCatching null
        val rtc = LocalDateTime.parse(parsed.rtc, format)
        // Keeps contexts for this owner, device, MR20 type and MAC, ignoring case, that were
        // requested no later than the observation.
        val scoped = contexts.filter {
            it.identity.account.ownerFingerprint == owner &&
                it.identity.deviceId == origin.deviceId &&
                it.identity.session.deviceType == DeviceType.MR20 &&
                it.identity.session.normalizedMac.equals(mac, true) &&
                it.request.device_mac.equals(mac, true) &&
                it.request.requested_at_ms <= origin.observedAtMs
        }
        // A clock sync confirmed after the recording was observed (or without a confirmation time) invalidates the evidence.
        if (scoped.any {
                if (it.stage == "confirmed") {
                    val confirmed = it.request.confirmed_at_ms
                    confirmed == null || confirmed > origin.observedAtMs
                } else {
                    false
                }
            }
        ) {
            return@runCatching null
        }
        val clockSyncId = origin.clockSyncId
        val context: DeviceClockContext
        val meeting: Long
        // Exactly one confirmed context must carry this id, and no other id may have been
        // requested at the same time or later.
        if (clockSyncId != null) {
            context = scoped.singleOrNull { it.request.clock_sync_id == clockSyncId }
                ?.takeIf { context ->
                    context.stage == "confirmed" &&
                        scoped.none {
                            it.request.clock_sync_id != clockSyncId &&
                                it.request.requested_at_ms >= context.request.requested_at_ms
                        }
                } ?: return@runCatching null
            // The meeting is the RTC read at the sync's UTC offset, and it must not fall before
            // the sync's request time truncated to the second.
            meeting = rtc.toInstant(ZoneOffset.ofTotalSeconds(context.request.utc_offset_seconds)).toEpochMilli()
            if (meeting < floorSecond(context.request.requested_at_ms)) {
                return@runCatching null
            }
        } else {
            // Without an id, exactly one confirmed sync window must contain the meeting.
            meeting = DeviceClockRecordingTime.resolve(fileName, scoped, origin.observedAtMs)
                ?: return@runCatching null
            val groups = scoped.groupBy { it.request.requested_at_ms }
            // Only a single confirmed sync per request time whose window contains the meeting time qualifies.
            val eligible = groups.toSortedMap().entries.withIndex().mapNotNull { indexed ->
                val ready = indexed.value.value.singleOrNull()
                    ?.takeIf { it.stage == "confirmed" }
                // Each window ends at the next request time, so requests at 1000 and 5000 give the
                // windows [1000, 5000) and [5000, max).
                val upper = groups.toSortedMap().keys.drop(indexed.index + 1).firstOrNull()
                    ?: Long.MAX_VALUE
                ready?.takeIf {
                    meeting >= floorSecond(indexed.value.key) &&
                        meeting < upper &&
                        LocalDateTime.parse(parsed.rtc, format)
                            .toInstant(ZoneOffset.ofTotalSeconds(it.request.utc_offset_seconds))
                            .toEpochMilli() == meeting
                }
            }
            context = eligible.singleOrNull() ?: return@runCatching null
        }
        // Rejects meetings before EARLIEST, more than ten minutes after observation, or more than
        // a day past now.
        if (meeting < EARLIEST ||
            meeting > add(origin.observedAtMs, FUTURE_GRACE) ||
            meeting > add(nowMs, DAY)
        ) {
            return@runCatching null
        }
        val clientUtc = meeting
        // The named time zone must give the same instant as the fixed offset, or the proposal is
        // dropped.
        if (rtc.atZone(ZoneId.of(context.request.time_zone))
                .toInstant()
                .toEpochMilli() != clientUtc
        ) {
            return@runCatching null
        }
        Mr20TimeProposal(
            RecordingSessionRtc(parsed.rtc, "confirmed", context.request.time_zone),
            clientUtc,
            context.request.clock_sync_id,
        )
    }.getOrNull()

    /**
     * Floors to the second, so 1_999 gives 1_000 and -1 gives -1_000.
     */
    private fun floorSecond(value: Long) = Math.floorDiv(value, 1_000L) * 1_000L

    /**
     * Saturates instead of overflowing: add(Long.MAX_VALUE - 5, 10) returns Long.MAX_VALUE.
     */
    internal fun add(value: Long, delay: Long): Long =
        if (value > Long.MAX_VALUE - delay) Long.MAX_VALUE else value + delay
}
