/*
 * Silence must strictly exceed the timeout, and an active drain suppresses the timeout.
 */
@file:JvmName("FileTransferDrainWatchdogKt")

package com.ralsanix.ai.box.sdk.ble

internal fun bleHeartbeatTimedOut(nativeSilenceMs: Long, timeoutMs: Long, draining: Boolean): Boolean =
    nativeSilenceMs > timeoutMs && !draining
