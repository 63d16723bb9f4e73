/*
 * Throttles reads to a byte rate by timing each read and then waiting out the rest of the time
 * bytesRead / bytesPerSecond seconds would take. read suspends with delay, readBlocking sleeps the
 * thread, and both get the wait from waitNanos. A rate of 0, the default, disables waiting.
 */
package com.ralsanix.ai.box.sdk.wifi

import kotlinx.coroutines.delay
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class WifiReadRateLimit(
    val bytesPerSecond: Long = DEFAULT_BYTES_PER_SECOND
) {
    init {
        require(bytesPerSecond >= 0L)
    }

    fun waitNanos(
        bytesRead: Int,
        startedAtNanos: Long,
        nowNanos: Long
    ): Long {
        if (bytesRead <= 0 || bytesPerSecond == 0L) return 0L

        // Rounded up: 1000 bytes at 512000 B/s is 10^12 / 512000 = 1953125 ns, so a read that took
        // 1 ms leaves 953125 ns to wait.
        val expectedReadDurationNanos =
            (bytesRead.toLong() * 1_000_000_000L + bytesPerSecond - 1L) / bytesPerSecond
        // A start time later than now counts as zero elapsed rather than lengthening the wait.
        val elapsedNanos = (nowNanos - startedAtNanos).coerceAtLeast(0L)
        return (expectedReadDurationNanos - elapsedNanos).coerceAtLeast(0L)
    }

    suspend fun read(read: () -> Int): Int {
        val startedAtNanos = System.nanoTime()
        val bytesRead = read()
        pause(bytesRead, startedAtNanos)
        return bytesRead
    }

    suspend fun pause(bytesRead: Int, startedAtNanos: Long) {
        val waitNanos = waitNanos(bytesRead, startedAtNanos, System.nanoTime())
        if (waitNanos > 0L) {
            delay(waitNanos.toDuration(DurationUnit.NANOSECONDS))
        }
    }

    fun readBlocking(read: () -> Int): Int {
        val startedAtNanos = System.nanoTime()
        val bytesRead = read()
        val waitNanos = waitNanos(bytesRead, startedAtNanos, System.nanoTime())
        if (waitNanos > 0L) {
            // Thread.sleep takes milliseconds plus a nanosecond remainder below 1,000,000; for
            // example, 953125 ns splits into 0 ms and 953125 ns.
            Thread.sleep(
                waitNanos / 1_000_000L,
                (waitNanos % 1_000_000L).toInt()
            )
        }
        return bytesRead
    }

    companion object {
        const val DEFAULT_BYTES_PER_SECOND = 0L

        fun configuredBytesPerSecond(debugBuild: Boolean, requestedKiBps: Int): Long {
            // Only debug builds requesting exactly 500 or 800 get a limit (500 gives 512000 B/s);
            // anything else returns 0, which turns limiting off.
            return if (debugBuild && requestedKiBps in setOf(500, 800)) {
                requestedKiBps * 1024L
            } else {
                DEFAULT_BYTES_PER_SECOND
            }
        }
    }
}
