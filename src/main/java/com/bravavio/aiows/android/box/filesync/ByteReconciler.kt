package com.bravavio.aiows.android.box.filesync

/**
 * Pure core of the single-truth metrics reconciliation (no Android dependency).
 *
 * Invariant: localBytes == preexistingBase + writtenInSession + missing; verified = localBytes >= deviceReportedSize.
 * All arguments/sizes are non-negative; saturating helpers clamp accidental negatives defensively.
 */
object ByteReconciler {

    /** Where a verification shortfall is attributable, based on the per-file accounting stage sizes. */
    enum class LossAttribution { NONE, FIRMWARE_OR_LINK, APP_SIDE }

    data class Accounting(val preexisting: Long, val written: Long, val unaccounted: Long)

    // actual = localBytes, deviceReportedSize = device-reported size, received/written/skipped/writeFailures = stage counts.
    fun classify(actual: Long, deviceReportedSize: Long, received: Long, written: Long, skipped: Long, writeFailures: Long): LossAttribution {
        /**
         * With no positive reported size there is nothing to verify against, so no loss is
         * attributed.
         */
        if (deviceReportedSize <= 0) return LossAttribution.NONE
        if (actual >= deviceReportedSize) return LossAttribution.NONE
        if (skipped > 0 || writeFailures > 0) return LossAttribution.APP_SIDE
        /**
         * The app received and wrote exactly what ended up local, so the shortfall came before the
         * app, from the device or the link.
         */
        if (received == actual && written == actual) return LossAttribution.FIRMWARE_OR_LINK
        return LossAttribution.APP_SIDE
    }

    fun accounting(local: Long, preexisting: Long, written: Long): Accounting {
        val p = preexisting.coerceAtLeast(0); val w = written.coerceAtLeast(0)
        // Actual bytes are not clamped, so a negative result means more bytes were counted than
        // exist locally. For example, local 100, preexisting 40 and written 70 give unaccounted =
        // -10.
        val unaccounted = local.coerceAtLeast(0) - p - w
        return Accounting(p, w, unaccounted)
    }
}
