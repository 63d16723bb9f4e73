/*
 * Turns a recording file name's local time into an epoch time, using the journal's clock-sync
 * events as sources of UTC offsets. Events are grouped by request time and walked in order. Each
 * offset in force is tried against the window up to the next event. A result is returned only when
 * exactly one instant fits under a confirmed offset.
 */
package com.bravavio.aiows.android.box.device.clock

import com.bravavio.aiows.android.common.utils.DateFormatter
import java.time.LocalDateTime
import java.time.ZoneOffset

internal object DeviceClockRecordingTime {
    private const val EARLIEST_MS = 946_684_800_000L
    private const val LATEST_MS = 4_102_444_800_000L
    private const val FUTURE_GRACE_MS = 10 * 60 * 1000L

    fun resolve(
        fileName: String,
        contexts: List<DeviceClockContext>,
        observedAtMs: Long = System.currentTimeMillis()
    ): Long? {
        val recorded = DateFormatter.parseFileNameLocalTime(fileName) ?: return null
        val events = contexts.groupBy { it.request.requested_at_ms }.toSortedMap().toList()
        val initial = events.firstOrNull { (_, value) ->
            value.size == 1 && value.single().stage == "confirmed"
        } ?: return null
        // ZoneOffset.MAX gives the earliest instant for this local time. If even that is before
        // the first confirmed event, no offset can fit.
        if (recorded.toInstant(ZoneOffset.MAX).toEpochMilli() < initial.first) return null

        // This allows up to ten minutes ahead of observedAtMs. The coercion keeps the addition
        // from overflowing.
        val latest = observedAtMs.coerceAtMost(Long.MAX_VALUE - FUTURE_GRACE_MS) + FUTURE_GRACE_MS
        val candidates = mutableSetOf<Long>()
        var offsets = mutableSetOf<Int>()
        events.forEachIndexed { index, (eventStart, values) ->
            val exactOffset = values.size == 1 && values.single().stage == "confirmed"
            // A lone confirmed event replaces the offsets gathered so far. Any other group only
            // adds its offsets to the set.
            if (exactOffset) offsets.clear()
            offsets.addAll(values.map { it.request.utc_offset_seconds })
            // Window starts are floored to whole seconds, so 12_345_678 becomes 12_345_000.
            val millisecondStart = Math.floorDiv(eventStart, 1_000L) * 1_000L
            val millisecondEnd = events.getOrNull(index + 1)?.first ?: Long.MAX_VALUE
            for (offset in offsets) {
                val candidate = recorded.toInstant(ZoneOffset.ofTotalSeconds(offset))
                    .toEpochMilli()
                if (
                    candidate < EARLIEST_MS ||
                    candidate >= LATEST_MS ||
                    candidate > latest ||
                    candidate < millisecondStart ||
                    candidate >= millisecondEnd
                ) continue
                // A match under an unconfirmed offset makes the time ambiguous.
                if (!exactOffset) return null
                candidates.add(candidate)
            }
        }
        // Two different fitting instants give null.
        return candidates.singleOrNull()
    }
}
