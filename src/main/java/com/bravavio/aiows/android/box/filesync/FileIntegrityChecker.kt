/*
 * Decides whether a transferred file is complete. A positive device-reported size must match
 * exactly; otherwise the check uses 80 percent of a duration-based estimate.
 */
package com.bravavio.aiows.android.box.filesync

object FileIntegrityChecker {
    const val DEFAULT_THRESHOLD = 0.8

    fun isCompleteWithBaseline(
        actualBytes: Long,
        deviceReportedSize: Long,
        durationEstimateBytes: Long,
    ): Boolean {
        if (deviceReportedSize > 0L) {
            return actualBytes == deviceReportedSize
        }
        return isComplete(actualBytes, resolveBaselineBytes(deviceReportedSize, durationEstimateBytes))
    }

    fun isComplete(
        actualBytes: Long,
        expectedBytes: Long,
        threshold: Double = DEFAULT_THRESHOLD,
    ): Boolean = actualBytes > 0 && actualBytes >= (expectedBytes * threshold)

    fun resolveBaselineBytes(
        deviceReportedSize: Long,
        durationEstimateBytes: Long,
    ): Long = if (deviceReportedSize > 0L) deviceReportedSize else durationEstimateBytes
}
