package com.bravavio.aiows.android.box.device.clock

import java.time.Instant
import java.time.ZoneId

internal data class DeviceClockWriteSnapshot(
    val instant: Instant,
    val zone: ZoneId,
    val elapsedMs: Long
) {
    // Fresh when taken at most a second ago, the wall clock moved in step with elapsed time
    // (within a second), and the zone and its offset are unchanged.
    fun isFresh(now: Instant, currentZone: ZoneId, currentElapsedMs: Long): Boolean = runCatching {
        // subtractExact throws on overflow, which runCatching turns into false rather than a
        // crash.
        val snapshotAgeMs = Math.subtractExact(currentElapsedMs, elapsedMs)
        val instantDeltaMs = Math.subtractExact(now.toEpochMilli(), instant.toEpochMilli())
        // Example: taken 400 ms ago with the wall clock 450 ms later gives a drift of 50 ms, so it
        // is fresh.
        snapshotAgeMs in 0L until 1001L &&
            Math.subtractExact(instantDeltaMs, snapshotAgeMs) in -1000L until 1001L &&
            zone == currentZone &&
            zone.rules.getOffset(instant) == currentZone.rules.getOffset(now)
    }.getOrDefault(false)

}
