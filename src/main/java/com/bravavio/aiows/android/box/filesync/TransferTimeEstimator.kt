package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.bravavio.aiows.android.R

/**
 * Rough estimate of the remaining transfer time.
 */
object TransferTimeEstimator {
    internal enum class EtaUnit { SECONDS, MINUTES, HOURS_MINUTES }

    internal data class EtaParts(val unit: EtaUnit, val v1: Int, val v2: Int)

    /**
     * Seconds below a minute, rounded-up minutes below an hour, otherwise whole hours plus the
     * rounded-up remaining minutes.
     */
    internal fun etaParts(seconds: Int): EtaParts = when {
        seconds < 60 -> EtaParts(EtaUnit.SECONDS, seconds, 0)
        /**
         * Minutes round up, so 61 seconds shows 2 minutes and never 0.
         */
        seconds < 3_600 -> EtaParts(EtaUnit.MINUTES, (seconds + 59) / 60, 0)
        else -> EtaParts(EtaUnit.HOURS_MINUTES, ((seconds - 1) / 60 + 1) / 60, ((seconds - 1) / 60 + 1) % 60)
    }

    fun formatEta(context: Context, seconds: Int): String {
        val parts = etaParts(seconds)
        return when (parts.unit) {
            EtaUnit.SECONDS -> context.getString(R.string.transfer_eta_seconds, parts.v1)
            EtaUnit.MINUTES -> context.getString(R.string.transfer_eta_minutes, parts.v1)
            // The hours-and-minutes string takes two arguments in this order.
            EtaUnit.HOURS_MINUTES -> context.getString(R.string.transfer_eta_hours_minutes, parts.v1, parts.v2)
        }
    }
}
