/*
 * Parses a start time from a recording file name and flags a device-reported runtime longer than
 * real elapsed time plus a tolerance.
 */
package com.bravavio.aiows.android.box.recording

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 校验 MR20 返回的 RT 是否超出文件名起始时间以来的墙钟时间。 */
object RecordingRuntimeSanity {
    /**
     * Tolerance in milliseconds added to wall elapsed time before a runtime counts as too long.
     */
    const val WALL_CLOCK_SLACK_MS = 10_000L

    private val FMT_14: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

    private val FMT_12: DateTimeFormatter = DateTimeFormatter.ofPattern("yyMMddHHmmss")

    /** 取 '.' 之前的 basename，跳过前导非数字前缀后按 12 或 14 位时间解析。 */
    fun parseStartEpochMs(
        fileName: String,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Long? {
        val base = fileName.trim().substringBefore('.')
        var startIdx = 0
        // Only a leading non-digit prefix is skipped, so any later non-digit makes the check below
        // return null.
        while (startIdx < base.length && !base[startIdx].isDigit()) startIdx++
        val digits = if (startIdx < base.length) base.substring(startIdx) else ""
        if (digits.isEmpty() || digits.any { !it.isDigit() }) return null

        return try {
            val ldt = when (digits.length) {
                14 -> LocalDateTime.parse(digits, FMT_14)
                12 -> LocalDateTime.parse(digits, FMT_12)
                else -> return null
            }
            ldt.atZone(zone).toInstant().toEpochMilli()
        } catch (_: Exception) {
            null
        }
    }

    /** 提取起始时间失败时不判为超出。 */
    fun exceedsWallClock(
        fileName: String,
        elapsedSeconds: Long,
        nowEpochMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        val start = parseStartEpochMs(fileName, zone) ?: return false
        val wallElapsedMs = nowEpochMs - start
        // A start time later than now yields not exceeded.
        if (wallElapsedMs < 0L) return false
        // Example: 120 s of runtime against 100000 ms of wall time gives 120000 > 110000, so it
        // exceeds.
        return elapsedSeconds * 1000L > wallElapsedMs + WALL_CLOCK_SLACK_MS
    }
}
