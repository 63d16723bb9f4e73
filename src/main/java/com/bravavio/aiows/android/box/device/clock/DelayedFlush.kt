/*
 * Waits until the reporter's backoff deadline passes, then asks it to flush again.
 */
package com.bravavio.aiows.android.box.device.clock

import kotlinx.coroutines.delay

internal class DelayedFlush(private val reporter: DeviceClockReporter, private val now: Long) { suspend fun run() { delay(reporter.nextAttempt - now); reporter.requestFlush() } }
