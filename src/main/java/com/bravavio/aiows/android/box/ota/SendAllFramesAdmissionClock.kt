/*
 * Supplies milliseconds since boot from SystemClock.elapsedRealtime, which keeps counting during
 * deep sleep.
 */
package com.bravavio.aiows.android.box.ota

import android.os.SystemClock

internal object SendAllFramesAdmissionClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
