@file:JvmName("GuardedGattWriteKt")

package com.ralsanix.ai.box.sdk.ble

/**
 * Checks write admissibility, hands the write to the native BLE writer exactly once,
 * and maps a native admission failure to `BUSY` when a retry is wanted, otherwise
 * to `REJECTED`.
 */
internal inline fun attemptGuardedGattWrite(
    guard: () -> Boolean,
    retryIfBusy: Boolean,
    write: () -> Boolean,
): GuardedGattWriteResult = when {
    // The guard runs first, and write is never called after a rejection.
    !guard() -> GuardedGattWriteResult.REJECTED
    write() -> GuardedGattWriteResult.SUBMITTED
    // BUSY only means the native write was refused and the caller asked for a retry.
    retryIfBusy -> GuardedGattWriteResult.BUSY
    else -> GuardedGattWriteResult.REJECTED
}
