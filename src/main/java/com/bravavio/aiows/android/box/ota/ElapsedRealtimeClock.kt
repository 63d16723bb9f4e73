/*
 * Millisecond clock exposed as a plain () -> Long function value.
 */
package com.bravavio.aiows.android.box.ota

import android.os.SystemClock

/**
 * 生产时钟：开机至今的毫秒数，单调、不随壁钟调整。
 */
internal object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
