/*
 * Converts a positive seconds count to milliseconds, for example 90 to 90000; zero or negative
 * input gives null.
 */
package com.bravavio.aiows.android.common.utils

object DeviceRecordingDuration {
    fun millis(seconds: Int): Long? = seconds.takeIf { it > 0 }?.toLong()?.times(1_000L)
}
