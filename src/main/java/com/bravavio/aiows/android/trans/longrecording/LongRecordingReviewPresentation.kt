/*
 * Derives what the review list shows: whether a scope includes an entry, a recording's duration
 * and minute estimate, and a canonical device MAC. A duration comes from the entry's session
 * request JSON when it has one, else from its own positive durationSeconds. JSON that fails to
 * parse yields null. MACs are trimmed and uppercased, and pass only as six colon-separated hex
 * pairs.
 */
package com.bravavio.aiows.android.trans.longrecording

import com.google.gson.Gson
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest

object LongRecordingReviewPresentation {
    // A bond-only scope includes only source 3 entries whose canonical MAC
    // matches the scope's MAC.
    fun includes(scope: LongRecordingReviewScope, origin: LongRecordingReviewOrigin): Boolean {
        if (!scope.bondOnly) return true
        // A bond-only scope whose MAC is missing or malformed includes no entry.
        val deviceMac = canonicalMac(scope.deviceMac) ?: return false
        return origin.source == 3 &&
            canonicalMac(origin.deviceMac) == deviceMac
    }

    fun durationSeconds(entry: LongRecordingReviewEntry): Long? {
        val json = entry.sessionRequestJson ?: return entry.durationSeconds?.takeIf { it > 0L }
        return runCatching {
            val request = Gson().fromJson(json, RecordingSessionRequest::class.java)
            // A missing reimportScope counts as whole_session; any other scope gives no duration.
            when (request.reimportScope ?: "whole_session") {
                // Only a whole session with every segment uploaded under a
                // distinct device file key yields a duration.
                "whole_session" -> {
                    val segments = request.segments
                    if (segments.all { it.state == "uploaded" && !it.deviceFileKey.isNullOrBlank() } &&
                        segments.map { it.deviceFileKey }.distinct().size == segments.size
                    ) totalDurationSeconds(segments.map { it.durationSec.toLong() })
                    else null
                }
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Null for an empty list, any non-positive value, or a sum that would overflow; [1800, 1800]
     * gives 3600.
     */
    fun totalDurationSeconds(seconds: List<Long>): Long? {
        if (seconds.isEmpty()) return null
        var total = 0L
        for (value in seconds) {
            if (value <= 0L || total > Long.MAX_VALUE - value) return null
            total += value
        }
        return total
    }

    // Rounds up to whole minutes; negative input counts as zero.
    fun estimatedMinutes(seconds: Long): Long =
        seconds.coerceAtLeast(0L) / 60L + if (seconds > 0L && seconds % 60L != 0L) 1L else 0L

    fun canonicalMac(value: String?): String? =
        value?.trim()?.uppercase()?.takeIf { it.matches(Regex("[0-9A-F]{2}(:[0-9A-F]{2}){5}")) }

    fun deviceMac(keys: List<String>): String? =
        keys.mapNotNull { key ->
            val parts = key.split('/')
            // Only keys with exactly three slash parts count: "aa:bb:cc:dd:ee:ff/x/y" yields
            // "AA:BB:CC:DD:EE:FF", and two distinct MACs give null.
            parts.takeIf { it.size == 3 }?.firstOrNull()?.let(::canonicalMac)
        }.distinct().singleOrNull()
}
