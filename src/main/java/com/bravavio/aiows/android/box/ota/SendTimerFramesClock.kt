/*
 * Supplies milliseconds since boot from SystemClock.elapsedRealtime, which also counts time spent
 * asleep.
 */
package com.bravavio.aiows.android.box.ota

import android.os.SystemClock

internal object SendTimerFramesClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
