/*
 * Turns durations and meeting dates into coarse string labels; the millisecond and epoch variants
 * convert their input, then delegate to the seconds and LocalDate forms.
 */
package com.bravavio.aiows.android.common.telemetry

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object TelemetryBuckets {
    fun durationBucket(durationSeconds: Long): String {
        return when {
            durationSeconds < 60L -> "lt_1m"
            // Each bound is an exclusive upper limit: 300 seconds is 5_15m, not 1_5m.
            durationSeconds < 5 * 60L -> "1_5m"
            durationSeconds < 15 * 60L -> "5_15m"
            durationSeconds < 30 * 60L -> "15_30m"
            durationSeconds < 60 * 60L -> "30_60m"
            else -> "gte_60m"
        }
    }

    fun durationBucketFromMillis(durationMillis: Long): String {
        // Integer division truncates: 59999 ms becomes 59 s, so lt_1m.
        return durationBucket(durationMillis / 1000L)
    }

    fun meetingAgeBucket(
        meetingDate: LocalDate,
        today: LocalDate
    ): String {
        val days = ChronoUnit.DAYS.between(meetingDate, today)
        return when {
            // Future meeting dates give negative days and also count as today.
            days <= 0L -> "today"
            days < 8L -> "1_7d"
            days < 30L -> "8_30d"
            else -> "gte_30d"
        }
    }

    fun meetingAgeBucketFromEpochMillis(
        meetingEpochMillis: Long,
        nowEpochMillis: Long,
        zone: ZoneId = ZoneId.systemDefault()
    ): String {
        // Both dates use one zone, so age counts calendar days, not 24-hour spans.
        val meetingDate = Instant.ofEpochMilli(meetingEpochMillis).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(nowEpochMillis).atZone(zone).toLocalDate()
        return meetingAgeBucket(meetingDate, today)
    }

    fun isOldMeeting(ageBucket: String): Boolean {
        return ageBucket != "today"
    }
}
