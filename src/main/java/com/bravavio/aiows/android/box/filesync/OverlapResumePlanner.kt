/*
 * Plans where a resumed transfer restarts, so that the tail of the bytes already received over BLE
 * is fetched again and compared. It also decides when a fallback needs an orderly BLE restart.
 */
package com.bravavio.aiows.android.box.filesync

import java.util.Arrays

object OverlapResumePlanner {

    const val MIN_BLE_BYTES_TO_KEEP: Long = 338L * 1024
    const val OVERLAP_BYTES: Long = 32L * 1024
    private const val RESET_OVERHEAD_BYTES: Long = 306L * 1024

    sealed class Plan {
        data class Reset(val newOffset: Long, val overlapBytes: Long) : Plan()
        data class Skip(val reason: String) : Plan()
    }

    fun plan(
        bleTotalBytes: Long,
        declaredSize: Long,
        minBleBytes: Long = MIN_BLE_BYTES_TO_KEEP,
        overlapBytes: Long = OVERLAP_BYTES
    ): Plan = when {
        declaredSize <= 0L -> Plan.Skip("D 未知")
        bleTotalBytes < minBleBytes -> Plan.Skip("BLE 仅收 ${bleTotalBytes}B < 门槛 ${minBleBytes}B")
        bleTotalBytes <= overlapBytes -> Plan.Skip("BLE 收量 ${bleTotalBytes}B 不足一个重叠区")
        // Example: 400 KiB received and a declared size of 1 MiB gives a reset at 368 KiB with 32
        // KiB of overlap; with a size of 420 KiB, 400 + 32 >= 420, so the plan skips.
        bleTotalBytes + overlapBytes >= declaredSize -> Plan.Skip("已接近全长,剩余不足以重设")
        else -> Plan.Reset(bleTotalBytes - overlapBytes, overlapBytes)
    }

    fun overlapMatches(local: ByteArray, remote: ByteArray): Boolean =
        local.size == remote.size && Arrays.equals(local, remote)

    /**
     * True when completion was suppressed, or when overlap bytes are still waiting on a check that
     * has not passed.
     */
    fun requiresOrderlyBleRestartOnFallback(
        pendingOverlapVerifyBytes: Long,
        overlapVerified: Boolean,
        bleCompletionSuppressed: Boolean
    ): Boolean =
        bleCompletionSuppressed || (pendingOverlapVerifyBytes > 0L && !overlapVerified)
}
